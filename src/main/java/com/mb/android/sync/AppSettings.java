/*
 * Reads the mpv playback flag from the application's default shared preferences under the key
 * USING_MPV, which AppHost.useMpv writes in tests.
 */
package com.mb.android.sync;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's settings, kept in the app's default shared preferences. */
public class AppSettings {
    public static final String USING_MPV = "usingMPV";

    private final Context context;

    public AppSettings(Context context) {
        // Keeps only the application context, so the settings object never holds the component
        // that was passed in.
        this.context = context.getApplicationContext();
    }

    /** Whether local playback uses mpv rather than ExoPlayer; read anew on each call. */
    public boolean getUsingMPV() {
        // False until something stores the key.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(USING_MPV, false);
    }
}
