// Stand-in for the streaming server's API, which the server provides at run time: only what this project calls.
package com.wowza.wms.http;

import com.wowza.wms.vhost.IVHost;

public abstract class HTTProvider2Base {
    public abstract void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
}
