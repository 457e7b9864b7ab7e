// Stand-in for the streaming server's API, which the server provides at run time: only what this project calls.
package com.wowza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse {
    OutputStream getOutputStream();

    void setResponseCode(int code);
}
