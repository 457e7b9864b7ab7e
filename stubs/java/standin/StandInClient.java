// Stand-in for the streaming server: a connected client of the in-memory host (see StandInServer).
package standin;

import com.wowza.wms.application.IApplication;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.client.IClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a client's id, instance, connect time and properties. Unlike the server's clients, getUri
 * gives one fixed URI and getQueryStr an empty string, whatever the client connected with.
 * setShutdownClient only sets a flag, which StandInServer acts on after its next HTTP request.
 */
class StandInClient implements IClient {
    final int id;
    final IApplicationInstance appInstance;
    final long connectTime = System.currentTimeMillis();
    final WMSProperties properties = new WMSProperties();
    final List<StandInStream> streams = new ArrayList<>();
    volatile boolean shutdown;

    StandInClient(int id, IApplicationInstance appInstance) {
        this.id = id;
        this.appInstance = appInstance;
    }

    public int getClientId() {
        return id;
    }

    public String getUri() {
        return "rtmp://127.0.0.1/live";
    }

    public String getQueryStr() {
        return "";
    }

    public String getFlashVer() {
        return "standin";
    }

    public WMSProperties getProperties() {
        return properties;
    }

    public IApplication getApplication() {
        return appInstance.getApplication();
    }

    public IApplicationInstance getAppInstance() {
        return appInstance;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public double getTimeRunningSeconds() {
        return (System.currentTimeMillis() - connectTime) / 1000.0;
    }

    public void setShutdownClient(boolean shutdown) {
        this.shutdown = shutdown;
    }
}
