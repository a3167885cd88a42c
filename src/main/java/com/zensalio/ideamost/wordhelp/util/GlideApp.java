package com.zensalio.ideamost.wordhelp.util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point of the app's typed Glide API: Glide's request manager factory
 * (com.bumptech.glide.GeneratedRequestManagerFactory) builds GlideRequests.
 */
public final class GlideApp {
    private GlideApp() {
    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
