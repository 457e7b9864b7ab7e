// Stand-in for the streaming server's API, which the server provides at run time: only what this project calls.
package com.wowza.wms.vhost;

import com.wowza.wms.application.IApplication;

import java.util.concurrent.Executor;

public interface IVHost {
    IApplication getApplication(String name);

    Executor getThreadPool();
}
