/*
 * Logging entry points with plain and tagged forms for the verbose, debug and info levels. Every
 * body is empty, so each call does nothing.
 */
package com.bridarex.baselib.util;

public class LogUtils2 {
    public static void verbose(String text){
    }

    public static void verboseTagged(String tag, String text){
    }

    public static void debug(String text) {
    }

    public static void debugTagged(String tag, String text){
    }

    public static void info(String text){
    }

    public static void infoTagged(String tag, String text) {
    }
}
