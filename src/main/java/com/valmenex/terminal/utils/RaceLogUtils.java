package com.valmenex.terminal.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the session bookkeeping trace to the given logger, when there is one.
 */
public final class RaceLogUtils {

    private RaceLogUtils() {
    }

    public static void log(Logger raceLogger, String tag, String message) {
        if (raceLogger != null && raceLogger.isLoggable(Level.FINE)) {
            raceLogger.fine(tag + ": " + message);
        }
    }
}
