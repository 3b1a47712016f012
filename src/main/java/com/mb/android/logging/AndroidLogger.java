package com.mb.android.logging;

import android.util.Log;

import com.mb.android.model.logging.ILogger;

/** Logs to android.util.Log under one tag. */
public class AndroidLogger implements ILogger {
    private final String tag;

    public AndroidLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public void Info(String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    @Override
    public void Error(String format, Object... args) {
        Log.e(tag, String.format(format, args));
    }
}
