// Stand-in for the streaming server's API, which the server provides at run time: only what this project calls.
package com.wowza.wms.client;

import com.wowza.wms.application.IApplication;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.application.WMSProperties;

public interface IClient {
    int getClientId();

    String getUri();

    String getQueryStr();

    String getFlashVer();

    WMSProperties getProperties();

    IApplication getApplication();

    IApplicationInstance getAppInstance();

    long getConnectTime();

    double getTimeRunningSeconds();

    void setShutdownClient(boolean shutdownClient);
}
