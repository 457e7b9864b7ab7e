// Stand-in for the streaming server's API, which the server provides at run time: only what this project calls.
package com.wowza.wms.application;

import java.util.HashMap;

public class WMSProperties extends HashMap<String, Object> {
    public String getPropertyStr(String name) {
        return getPropertyStr(name, null);
    }

    public String getPropertyStr(String name, String defaultValue) {
        Object value = get(name);
        return value == null ? defaultValue : value.toString();
    }

    public void setProperty(String name, Object value) {
        put(name, value);
    }
}
