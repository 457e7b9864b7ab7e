// Stand-in for the streaming server's API, which the server provides at run time: only what this project calls.
package com.wowza.wms.application;

import com.wowza.wms.client.IClient;
import com.wowza.wms.vhost.IVHost;

import java.util.List;

public interface IApplicationInstance {
    String getName();

    IApplication getApplication();

    IVHost getVHost();

    WMSProperties getProperties();

    IClient getClientById(int clientId);

    List<IClient> getClients();

    int getPlayStreamCount(String streamName);

    int getHTTPStreamerSessionCount(String streamName);
}
