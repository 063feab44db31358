/*
 * Drives a WebView through a web login form and reports progress to an OnLoginListener. The
 * constructor configures the WebView and then calls init, which loads LOGIN_REDIRECT when a
 * network is present. onPageFinished routes on the exact URL reached. On LOGIN it runs JavaScript
 * that calls back into HtmlHandler with the status text and the captcha source. On HOME_PAGE it
 * moves on to USAGE_PAGE, whose HTML goes to the listener. refreshCaptcha and submit work only
 * while the view is on LOGIN, and otherwise restart through init.
 */
package space.mitavik.osum.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringEscapeUtils;

import timber.log.Timber;

public class LoginTask
{
    private OnLoginListener mOnLoginListener;
    /**
     * Only the constructor reads this, so setting it after construction does not change the
     * WebView's visibility.
     */
    boolean isDebuggingEnabled = false;
    WebView mWebView;
    Context mContext;
    /**
     * These are null until a submit passes the empty-field check, and they are stored whether or
     * not the login then succeeds.
     */
    String mUsername;
    String mPassword;
    private LoginSavedData mLoginSavedData;

    public LoginTask(Context context, WebView wv, OnLoginListener listener)
    {
        mContext = context;
        mWebView = wv;
        mOnLoginListener = listener;
        mLoginSavedData = new LoginSavedData(context);
        // setupWebView must run before init, because the first page load needs the client and the
        // JavaScript bridge to be in place already.
        setupWebView(isDebuggingEnabled);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView(Boolean debugging)
    {
        // The WebView is only ever made visible here; otherwise its visibility stays as it was.
        if (debugging)
            mWebView.setVisibility(View.VISIBLE);

        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setSaveFormData(false);
        // Images are not loaded by the page, so the captcha is fetched separately by
        // HtmlHandler.getCaptcha.
        mWebView.getSettings().setLoadsImagesAutomatically(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // setSavePassword is called only on API 18 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
            mWebView.getSettings().setSavePassword(false);

        // Exposes HtmlHandler to page JavaScript under the global name HtmlHandler, which the
        // javascript: URLs below call.
        mWebView.addJavascriptInterface(new HtmlHandler(), "HtmlHandler");

        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                Timber.d("onPageStarted: %s", url);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                Timber.d("onPageFinished: %s", url);

                // The whole URL string is matched, so a URL with extra query text or a trailing
                // slash hits no case and nothing happens.
                switch (url)
                {
                    case SLT_URL.USAGE_PAGE:
                        mWebView.loadUrl("javascript:HtmlHandler.handleHtml(document.documentElement" +
                                ".outerHTML);");
                        break;
                    case SLT_URL.LOGIN:
                        // The first script reports the text of the first login_inv_message_text
                        // element, and the second passes the src of loginfrm:j_idt10 to
                        // getCaptcha.
                        mWebView.loadUrl("javascript:HtmlHandler.checkStatus(document.getElement" +
                                "sByClassName('login_inv_message_text')[0].innerHTML);");
                        mWebView.loadUrl("javascript:HtmlHandler.getCaptcha(document.getElement" +
                                "ById('loginfrm:j_idt10').src);");
                        break;
                    case SLT_URL.HOME_PAGE:
                        // On HOME_PAGE the task goes straight on to USAGE_PAGE, whose finish then
                        // triggers handleHtml.
                        mWebView.loadUrl(SLT_URL.USAGE_PAGE);
                        break;
                    case SLT_URL.SLT_WF:
                        mOnLoginListener.onLoginError(R.string.oops_something_went_wrong);
                        break;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
            {
                mOnLoginListener.onChangeState(R.string.handling_ssl);

                // The saved flag is checked on every SSL error. Once the user picks Continue,
                // later errors proceed without a dialog. Cancel stores nothing, so the dialog
                // appears again next time.
                if (mLoginSavedData.isHandleSSL())
                    handler.proceed();
                else
                {
                    class SSLAlertBuilder extends AlertDialog.Builder
                    {
                        public SSLAlertBuilder(Context context)
                        {
                            super(context);
                            setMessage(R.string.continue_handling_ssl);
                            setPositiveButton(R.string.cont, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    handler.proceed();
                                    // setHandleSSL only stages the value on the shared editor, and
                                    // the apply on the next line is what writes it.
                                    mLoginSavedData.setHandleSSL(true);
                                    mLoginSavedData.getSharedPreferencesEditor().apply();
                                }
                            });
                            setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    handler.cancel();
                                }
                            });
                        }
                    }

                    new SSLAlertBuilder(mContext).show();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse)
            {
                super.onReceivedHttpError(view, request, errorResponse);
                // This callback fires for an HTTP error on any resource the page loads, not only
                // the main page, and each one is reported as a login error.
                mOnLoginListener.onLoginError(R.string.http_error);
            }
        });
    }

    /**
     * WebView calls these methods from its own background thread, not the main thread. handleHtml
     * calls the listener on that thread directly, while checkStatus posts to the main looper.
     */
    public class HtmlHandler
    {
        @JavascriptInterface
        public void handleHtml(String html)
        {
            mOnLoginListener.onReceiveHtml(html);
        }

        @JavascriptInterface
        public void getCaptcha(String url)
        {
            // AsyncTask downloads the image off the main thread and delivers the result in
            // onPostExecute on the main thread.
            class LoadCaptchaTask extends AsyncTask<String, Void, Bitmap>
            {
                @Override
                protected Bitmap doInBackground(String... urls)
                {
                    HttpsURLConnection urlConnection = null;
                    try
                    {
                        URL captchaUrl = new URL(urls[0]);
                        urlConnection = (HttpsURLConnection) captchaUrl.openConnection();
                        urlConnection.setRequestProperty("Cookie", NetworkManager.getCookies
                                ());
                        urlConnection.setSSLSocketFactory(SSLTrustManager.setup(mContext));
                        return BitmapFactory.decodeStream(urlConnection.getInputStream());
                    }
                    catch (IOException e)
                    {
                        // On IOException the listener receives a null bitmap, so onLoadCaptcha
                        // must accept null.
                        e.printStackTrace();
                        return null;
                    }
                    finally
                    {
                        // The connection is released on both success and failure.
                        if (urlConnection != null)
                            urlConnection.disconnect();
                    }
                }

                @Override
                protected void onPostExecute(Bitmap bitmap)
                {
                    super.onPostExecute(bitmap);
                    mOnLoginListener.onLoadCaptcha(bitmap);
                }
            }

            new LoadCaptchaTask().execute(url);
        }

        @JavascriptInterface
        public void checkStatus(final String loginStatusMsg)
        {
            // An empty message is not reported. Any other text goes to the listener on the main
            // thread.
            if (!loginStatusMsg.equals(""))
                new Handler(mContext.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mOnLoginListener.onLoginError(loginStatusMsg);
                    }
                });
        }
    }

    private void init()
    {
        Timber.d("init");
        // With no connection nothing is loaded and only no_network is reported; a later init call
        // retries.
        if (NetworkManager.isConnected(mContext))
        {
            mWebView.loadUrl(SLT_URL.LOGIN_REDIRECT);
            mOnLoginListener.onChangeState(R.string.connecting);
        }
        else
            mOnLoginListener.onChangeState(R.string.no_network);
    }

    public void logout()
    {
        mWebView.loadUrl(SLT_URL.LOGOUT);
    }

    public void refreshCaptcha()
    {
        Timber.d("url: %s", mWebView.getUrl());
        // When the view is not exactly on LOGIN, the flow restarts from LOGIN_REDIRECT instead of
        // running the captcha script.
        if (SLT_URL.LOGIN.equals(mWebView.getUrl()))
            mWebView.loadUrl("javascript:HtmlHandler.getCaptcha(document.getElementById('loginfrm" +
                    ":j_idt10').src);");
        else
            init();
    }

    public void submit(String username, String password, String captcha)
    {
        // The inner else reports empty fields, and the outer else restarts with init when the view
        // is not on LOGIN.
        if (SLT_URL.LOGIN.equals(mWebView.getUrl()))
            if (!username.equals("") && !password.equals("") && !captcha.equals(""))
            {
                // The password goes through escapeJava and then has its single quotes
                // backslash-escaped, while username and captcha use escapeEcmaScript; for example,
                // O'k becomes O\'k inside the literal.
                String escapedPassword = StringEscapeUtils.escapeJava(password);
                // Values are placed inside single-quoted JavaScript string literals
                mWebView.loadUrl("javascript:document.getElementsByName('loginfrm:chngusername')[0" +
                        "].value='" + StringEscapeUtils.escapeEcmaScript(username) + "';void(0);");
                mWebView.loadUrl("javascript:document.getElementsByName('loginfrm:chngpassword')[0" +
                        "].value='" + escapedPassword.replace("'", "\\'") + "';void(0);");
                mWebView.loadUrl("javascript:document.getElementsByName('loginfrm:chngcaptchs')[0" +
                        "].value='" + StringEscapeUtils.escapeEcmaScript(captcha) + "';void(0);");
                // The three fields are set before the button is clicked, and the onPageFinished of
                // the next page decides what happens after that.
                mWebView.loadUrl("javascript:document.getElementById('loginfrm:logbtn').click();");
                mOnLoginListener.onChangeState(R.string.submitting);

                mUsername = username;
                mPassword = password;
            }
            else
                mOnLoginListener.onLoginError(R.string.all_fields_required);
        else
            init();
    }

    public String getUsername()
    {
        return mUsername;
    }

    public String getPassword()
    {
        return mPassword;
    }
}
