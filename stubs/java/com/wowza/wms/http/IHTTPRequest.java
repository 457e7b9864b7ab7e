// Stand-in for the streaming server's API, which the server provides at run time: only what this project calls.
package com.wowza.wms.http;

import java.util.List;
import java.util.Map;

public interface IHTTPRequest {
    String getMethod();

    Map<String, List<String>> getParameterMap();

    void parseBodyForParams(boolean merge);
}
