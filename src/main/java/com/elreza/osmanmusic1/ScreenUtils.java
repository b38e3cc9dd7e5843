package com.elreza.osmanmusic1;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

final class ScreenUtils {
    /**
     * Key of the adaptive-columns setting.
     */
    static final String ADAPTIVE_COLUMNS = "adaptive_columns";

    private ScreenUtils() {
    }

    /**
     * Whether the grid may raise its column count on a wide screen; on unless turned off.
     */
    static boolean useAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ADAPTIVE_COLUMNS, true);
    }

    /**
     * The display's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
