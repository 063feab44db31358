/*
 * Reads and writes the handle_ssl flag in the preferences file that SavedData opens.
 */
package space.mitavik.osum.login;

import android.content.Context;

public class LoginSavedData extends SavedData
{
    public LoginSavedData(Context context)
    {
        super(context);
    }

    public boolean isHandleSSL()
    {
        // This is false until the flag is first set, so LoginTask asks the user before it
        // proceeds.
        return getSharedPreferences().getBoolean("handle_ssl", false);
    }

    /**
     * This method will not commit the saved data immediately.
     */
    public void setHandleSSL(boolean value)
    {
        getSharedPreferencesEditor().putBoolean("handle_ssl", value);
    }
}
