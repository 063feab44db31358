/*
 * Robolectric tests for LoginTask that drive its WebViewClient callbacks and JavaScript bridge by
 * hand, then inspect what it loads and reports. A recording WebView keeps every URL passed to
 * loadUrl. A recording listener logs states, errors and HTML as strings in call order, so
 * assertions compare whole sequences. Work posted to the main thread runs only when idle() drains
 * the main looper, which lets tests check that callbacks are delivered there. Each test gets a
 * fresh task whose constructor has already loaded the login redirect.
 */
package space.mitavik.osum.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTaskTest
{
    /**
     * The exact URL LoginTask loads to make the page pass the captcha image's src to
     * HtmlHandler.getCaptcha.
     */
    static final String ASK_CAPTCHA = "javascript:HtmlHandler.getCaptcha(document.getElementById"
            + "('loginfrm:j_idt10').src);";

    /** Records what LoginTask reports, in order. */
    class Listener implements OnLoginListener
    {
        /**
         * Resource ids are stored with a state or error prefix, while HTML and message strings are
         * stored as they are, so both kinds stay distinguishable in one list.
         */
        List<Object> mEvents = new ArrayList<>();
        Bitmap mCaptcha;
        /**
         * Kept apart from mCaptcha because a failed download delivers null, and the test must tell
         * a null delivery from no delivery yet.
         */
        boolean mCaptchaLoaded;

        public void onChangeState(int state)
        {
            mEvents.add("state " + state);
        }

        public void onReceiveHtml(String html)
        {
            mEvents.add(html);
        }

        public void onLoginError(int errorMsgId)
        {
            mEvents.add("error " + errorMsgId);
        }

        public void onLoginError(String errorMsg)
        {
            mEvents.add(errorMsg);
        }

        public void onLoadCaptcha(Bitmap captcha)
        {
            mCaptcha = captcha;
            mCaptchaLoaded = true;
        }
    }

    /**
     * Stands in for the WebView's SSL handler and records which answer LoginTask gave instead of
     * acting on it.
     */
    class Handler extends SslErrorHandler
    {
        String mAnswer;

        public void proceed()
        {
            mAnswer = "proceed";
        }

        public void cancel()
        {
            mAnswer = "cancel";
        }
    }

    /** Keeps every URL that is loaded, the page's javascript: calls included. */
    class RecordingWebView extends WebView
    {
        List<String> mUrls = new ArrayList<>();

        RecordingWebView()
        {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void loadUrl(String url)
        {
            mUrls.add(url);
            // Still delegates, so getUrl reflects each load as well.
            super.loadUrl(url);
        }
    }

    Context mContext = RuntimeEnvironment.getApplication();
    RecordingWebView mWebView = new RecordingWebView();
    Listener mListener = new Listener();
    LoginTask mTask;

    @Before
    public void setUp()
    {
        mTask = new LoginTask(mContext, mWebView, mListener);
    }

    WebViewClient client(WebView webView)
    {
        return shadowOf(webView).getWebViewClient();
    }

    LoginTask.HtmlHandler page()
    {
        // The object LoginTask registered as the HtmlHandler interface, so tests can play the page
        // calling back into Java.
        return (LoginTask.HtmlHandler) shadowOf(mWebView).getJavascriptInterface("HtmlHandler");
    }

    void idle()
    {
        // Runs everything posted to the main looper so far. Until then, posted callbacks stay
        // pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startSetsUpTheWebViewAndConnectsOnlyWhenOnline()
    {
        WebSettings settings = mWebView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertFalse(settings.getSaveFormData());
        assertFalse(settings.getLoadsImagesAutomatically());
        assertEquals(List.of(SLT_URL.LOGIN_REDIRECT), mWebView.mUrls);

        // With no active network the constructor reports connecting, then no_network, and loads
        // nothing.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        WebView offline = new RecordingWebView();
        new LoginTask(mContext, offline, mListener);
        assertEquals(List.of("state " + R.string.connecting, "state " + R.string.no_network),
                mListener.mEvents);
        assertNull(offline.getUrl());
    }

    @Test
    public void loginPageReportsItsStatusMessageOnTheMainThread()
    {
        // This is index 1, after the constructor's redirect, so the page-finished loads start at
        // index 2.
        mWebView.loadUrl(SLT_URL.LOGIN);
        client(mWebView).onPageFinished(mWebView, SLT_URL.LOGIN);
        assertEquals(List.of("javascript:HtmlHandler.checkStatus(document.getElementsByClassName"
                + "('login_inv_message_text')[0].innerHTML);", ASK_CAPTCHA), mWebView.mUrls.subList(2, 4));

        mListener.mEvents.clear();
        // An empty status produces no event even after idling. A non-empty one is posted rather
        // than delivered at once.
        page().checkStatus("");
        page().checkStatus("Invalid captcha");
        assertTrue(mListener.mEvents.isEmpty());
        idle();
        assertEquals(List.of("Invalid captcha"), mListener.mEvents);
    }

    @Test
    public void captchaIsDownloadedInThePortalsSessionOnlyOnceTheUserAgreed() throws Exception
    {
        // Creates a throwaway self-signed localhost certificate with the JDK's keytool, which the
        // system trust store will refuse. Exit status 0 means it was written.
        File keyStore = new File(Files.createTempDirectory("captcha").toFile(), "server.p12");
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-keystore", keyStore.getPath(), "-storepass", "secret").start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(keyStore), "secret".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, "secret".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 7 by 5 PNG, whose dimensions are checked after decoding.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        List<String> cookies = new ArrayList<>();
        // Records each request's Cookie header so the test can see which session the download
        // used.
        server.createContext("/captcha.png", exchange ->
        {
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String url = "https://localhost:" + server.getAddress().getPort() + "/captcha.png";
        // The cookie is set for the portal's login URL, not for localhost, so it can only reach
        // this server if the download attaches the WebView's portal cookies itself.
        CookieManager.getInstance().setCookie(SLT_URL.LOGIN, "JSESSIONID=s1");
        try
        {
            // The first pass is without consent, where null must be delivered. The second is with
            // consent, where the image must arrive.
            for (boolean agreed : new boolean[]{false, true})
            {
                LoginSavedData savedData = new LoginSavedData(mContext);
                savedData.setHandleSSL(agreed);
                // Saved before asking for the captcha, since the trust decision reads the stored
                // flag.
                savedData.getSharedPreferencesEditor().apply();
                mListener.mCaptchaLoaded = false;
                page().getCaptcha(url);
                // Polls for up to 200 rounds of 50 ms, about ten seconds, idling the looper each
                // time so a result posted to the main thread can arrive.
                for (int i = 0; i < 200 && !mListener.mCaptchaLoaded; i++)
                {
                    Thread.sleep(50);
                    idle();
                }
                assertTrue(mListener.mCaptchaLoaded);
                assertEquals(agreed, mListener.mCaptcha != null);
            }
            assertEquals(7, mListener.mCaptcha.getWidth());
            assertEquals(5, mListener.mCaptcha.getHeight());
            // Only one request reached the handler: the refused handshake never sent one, and the
            // accepted one carried the portal session cookie.
            assertEquals(List.of("JSESSIONID=s1"), cookies);
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void refreshCaptchaAsksThePageOnlyOnTheLoginPage()
    {
        mWebView.loadUrl(SLT_URL.LOGIN);
        // On the login page, refresh asks the page for the captcha. Once the current URL is that
        // javascript: call, the second refresh falls back to loading the login redirect.
        mTask.refreshCaptcha();
        assertEquals(ASK_CAPTCHA, mWebView.getUrl());

        mTask.refreshCaptcha();
        assertEquals(SLT_URL.LOGIN_REDIRECT, mWebView.getUrl());
    }

    @Test
    public void submitFillsTheLoginFormWithEscapedLiteralsWhenAllFieldsAreGiven()
    {
        mWebView.loadUrl(SLT_URL.LOGIN);
        // An empty password is refused with all_fields_required and fills nothing, so only the
        // second call produces loads.
        mTask.submit("ann", "", "x1");
        mTask.submit("ann'", "p'w\\", "x1");
        String field = "javascript:document.getElementsByName('loginfrm:chng";
        // Each value is written as a single-quoted literal with quotes and backslashes escaped, so
        // ann' becomes ann\' and p'w\ becomes p\'w\\ in the script.
        assertEquals(List.of(field + "username')[0].value='ann\\'';void(0);",
                field + "password')[0].value='p\\'w\\\\';void(0);",
                field + "captchs')[0].value='x1';void(0);",
                "javascript:document.getElementById('loginfrm:logbtn').click();"),
                mWebView.mUrls.subList(2, 6));
        assertEquals(List.of("state " + R.string.connecting, "error " + R.string.all_fields_required,
                "state " + R.string.submitting), mListener.mEvents);
        // The getters return the credentials as given, unescaped.
        assertEquals("ann'", mTask.getUsername());
        assertEquals("p'w\\", mTask.getPassword());

        // Away from the login page, submit loads the login redirect instead of filling a form.
        mWebView.loadUrl(SLT_URL.HOME_PAGE);
        mTask.submit("ann", "pw", "x1");
        assertEquals(SLT_URL.LOGIN_REDIRECT, mWebView.getUrl());
    }

    @Test
    public void homePageLeadsToTheUsagePageWhoseHtmlReachesTheListener()
    {
        // Finishing the home page makes the task load the usage page, and finishing that page asks
        // it for its whole HTML.
        client(mWebView).onPageFinished(mWebView, SLT_URL.HOME_PAGE);
        assertEquals(SLT_URL.USAGE_PAGE, mWebView.getUrl());
        client(mWebView).onPageFinished(mWebView, SLT_URL.USAGE_PAGE);
        assertEquals("javascript:HtmlHandler.handleHtml(document.documentElement.outerHTML);",
                mWebView.getUrl());
        page().handleHtml("<html>usage</html>");
        // Index 1 because index 0 is the constructor's connecting state.
        assertEquals("<html>usage</html>", mListener.mEvents.get(1));
    }

    @Test
    public void portalAndHttpErrorsReachTheListener()
    {
        // Finishing on the SLT_WF URL reports oops_something_went_wrong, and any HTTP error
        // reports http_error. Null request and response are enough to trigger it.
        client(mWebView).onPageFinished(mWebView, SLT_URL.SLT_WF);
        client(mWebView).onReceivedHttpError(mWebView, null, null);
        assertEquals(List.of("state " + R.string.connecting, "error " + R.string.oops_something_went_wrong,
                "error " + R.string.http_error), mListener.mEvents);
    }

    @Test
    public void onlyContinuingPastACertificateErrorIsRemembered()
    {
        // Declines first, then accepts, on the same task. The dialog shows continue_handling_ssl
        // each time, and the answer is given only after the looper idles.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE})
        {
            Handler handler = new Handler();
            client(mWebView).onReceivedSslError(mWebView, handler, null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(mContext.getString(R.string.continue_handling_ssl),
                    shadowOf(dialog).getMessage().toString());
            dialog.getButton(button).performClick();
            idle();
            assertEquals(button == AlertDialog.BUTTON_POSITIVE ? "proceed" : "cancel", handler.mAnswer);
            // Cleared so the next round and the final check see only dialogs raised afterwards.
            ShadowAlertDialog.reset();
        }
        // handling_ssl is the first event after connecting.
        assertEquals("state " + R.string.handling_ssl, mListener.mEvents.get(1));

        Handler later = new Handler();
        WebView webView = new RecordingWebView();
        // A new task on a fresh WebView reads the consent saved by the earlier positive click and
        // proceeds at once, without a dialog.
        new LoginTask(mContext, webView, mListener);
        client(webView).onReceivedSslError(webView, later, null);
        assertEquals("proceed", later.mAnswer);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void logoutOpensTheLogoutPage()
    {
        // Logout loads the logout URL directly, whatever page is current.
        mTask.logout();
        assertEquals(SLT_URL.LOGOUT, mWebView.getUrl());
    }
}
