/*
 * Receives LoginTask's progress: state and error string resources, raw error text, usage page HTML
 * and the captcha bitmap.
 */
package space.mitavik.osum.login;

import android.graphics.Bitmap;
import android.support.annotation.StringRes;

public interface OnLoginListener
{
    void onChangeState(@StringRes int state);

    void onReceiveHtml(String html);

    void onLoginError(@StringRes int errorMsgId);

    void onLoginError(String errorMsg);

    void onLoadCaptcha(Bitmap captcha);
}
