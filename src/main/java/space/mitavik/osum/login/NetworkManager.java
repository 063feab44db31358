/*
 * Reports whether the device has a connected active network, and gives the cookies the WebView
 * holds for the login URL. Requests made outside the WebView can then carry the same session.
 */
package space.mitavik.osum.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;

public class NetworkManager
{
    public static boolean isConnected(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as offline rather than failing.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The WebView's cookies for the portal, so that a download belongs to the WebView's session.
     */
    public static String getCookies()
    {
        return CookieManager.getInstance().getCookie(SLT_URL.LOGIN);
    }
}
