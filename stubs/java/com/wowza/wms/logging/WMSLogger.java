// Stand-in for the streaming server's API, which the server provides at run time: only what this project calls.
package com.wowza.wms.logging;

/** Writes INFO and ERROR lines, and stack traces, to standard output. */
public class WMSLogger {
    public void info(String message) {
        System.out.println("INFO " + message);
    }

    public void error(String message) {
        System.out.println("ERROR " + message);
    }

    public void error(String message, Throwable error) {
        error(message);
        error.printStackTrace(System.out);
    }
}
