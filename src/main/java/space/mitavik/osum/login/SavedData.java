/*
 * Opens one private preferences file and keeps a single editor for it; subclasses stage writes on
 * that editor and persist them with apply.
 */
package space.mitavik.osum.login;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SavedData
{
    private static final String SHARED_PREFS_FILE = "sharedPrefsFile";
    private SharedPreferences mSharedPreferences;
    /**
     * Each instance has its own editor, so values it stages are written only when apply is called
     * on that same editor.
     */
    private SharedPreferences.Editor mSharedPreferencesEditor;

    public SavedData (Context context)
    {
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        mSharedPreferencesEditor = mSharedPreferences.edit();
        // At this point the editor holds no changes, so this apply writes nothing.
        mSharedPreferencesEditor.apply();
    }

    public SharedPreferences getSharedPreferences()
    {
        return mSharedPreferences;
    }

    public SharedPreferences.Editor getSharedPreferencesEditor()
    {
        return mSharedPreferencesEditor;
    }
}
