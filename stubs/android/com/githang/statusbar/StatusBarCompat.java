package com.githang.statusbar;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Stand-in for the StatusBarCompat library (com.githang:status-bar-compat), which no registry
 * served here: only the member the app calls. It colours the window's status bar.
 */
public class StatusBarCompat {
    public static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
