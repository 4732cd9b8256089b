package com.obvelio.ui;

/** Start-up wiring of the program's error handling. */
public final class AppSetup {

    private AppSetup() {
    }

    /** Sends the uncaught exceptions of every thread to {@link AppLog#error}. */
    public static void init() {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> AppLog.error(error));
    }
}
