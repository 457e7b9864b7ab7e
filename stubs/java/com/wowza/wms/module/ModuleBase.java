// Stand-in for the streaming server's API, which the server provides at run time: only what this project calls.
package com.wowza.wms.module;

import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;

/** Base of the modules that the server loads for an application. */
public class ModuleBase {
    public WMSLogger getLogger() {
        return WMSLoggerFactory.getLogger(getClass());
    }
}
