package com.bridarex.cn.aiothd;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Android gives every app process a default uncaught-exception handler, which Bugly (the app's
 * crash reporter, started by StartupManager) hands each crash on to; a test JVM has none, and then
 * Bugly ends the whole run with System.exit. Surefire starts this listener first (pom.xml): an
 * exception on a background thread is printed, as the thread's group would, and the run goes on.
 * Where Bugly finds no handler it may hand a crash on to (one whose uncaughtException is already
 * on the crashing thread's stack counts as none), it still ends the process with System.exit: an
 * exit asked for by anything but surefire is refused and printed, so the run goes on.
 */
public class PrintUncaughtExceptions extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            e.printStackTrace();
        });
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement caller : Thread.currentThread().getStackTrace()) {
                    if (caller.getClassName().startsWith("org.apache.maven.surefire")) return;
                }
                SecurityException refused = new SecurityException("System.exit(" + status + ") refused in the test JVM");
                refused.printStackTrace();
                throw refused;
            }
        });
    }
}
