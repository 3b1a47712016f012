package com.mb.android.media;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public final class ResourceHelper {

    private ResourceHelper() {
    }

    /**
     * The colour that the context's theme gives the attribute, else the fallback. The app's theme
     * from the manifest fills what the context's own theme lacks, as an application context has
     * only the system's default theme.
     */
    public static int getThemeColor(Context context, int attribute, int fallback) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        if (context.getApplicationInfo().theme != 0) theme.applyStyle(context.getApplicationInfo().theme, false);
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(attribute, value, true) ? value.data : fallback;
    }
}
