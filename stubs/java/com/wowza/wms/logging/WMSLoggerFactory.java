// Stand-in for the streaming server's API, which the server provides at run time: only what this project calls.
package com.wowza.wms.logging;

public class WMSLoggerFactory {
    private static final WMSLogger LOGGER = new WMSLogger();

    public static WMSLogger getLogger(Class<?> forClass) {
        return LOGGER;
    }
}
