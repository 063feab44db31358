/*
 * Holds the exact URLs that LoginTask loads and compares in onPageFinished, where a page is
 * recognised only by full string equality.
 */
package space.mitavik.osum.login;

/**
 * The class holds only constants and is abstract, so it is used statically.
 */
abstract class SLT_URL
{
    public static final String LOGIN = "https://www.internetvas.slt.lk/SLTVasPortal-war/applicati" +
            "on/login.nable";
    public static final String LOGIN_REDIRECT = "https://www.internetvas.slt.lk/SLTVasPortal-war" +
            "/application/index.jsp?page=usage";
    public static final String HOME_PAGE = "https://www.internetvas.slt.lk/SLTVasPortal-war/app" +
            "lication/home.nable";
    public static final String USAGE_PAGE = "https://www.internetvas.slt.lk/SLTVasPortal-war/app" +
            "lication/usage.nable";
    public static final String LOGOUT = "https://www.internetvas.slt.lk/SLTVasPortal-war/applica" +
            "tion/logout.nable";
    /**
     * LoginTask treats finishing on SLT_WF as a generic error.
     */
    public static final String SLT_WF = "https://www.internetvas.slt.lk/SLTVasPortal-war/applica" +
            "tion/GetCurrentWF";
}
