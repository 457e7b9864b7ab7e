/*
 * Serves an HTTP endpoint that forcibly disconnects clients from the default instance of a named
 * Wowza application. A client is chosen either by numeric clientID or by matching its
 * publishStreamName property against streamName. Each flagged client is marked for shutdown, and
 * the reply is a JSON object carrying the count of clients flagged. Missing appName, or neither
 * identifier given, yields status 400.
 */
package com.lorrifen.wms;

import com.google.gson.Gson;
import com.wowza.wms.application.IApplication;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.client.IClient;
import com.wowza.wms.http.HTTProvider2Base;
import com.wowza.wms.http.IHTTPRequest;
import com.wowza.wms.http.IHTTPResponse;
import com.wowza.wms.logging.WMSLoggerFactory;
import com.wowza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HttpProvider extends HTTProvider2Base {
    /**
     * Gson serializes the private field directly, so the body reads like {"result":2}.
     */
    protected class ShutDownClientReponse {
        private final int result;

        public ShutDownClientReponse(int result) {
            this.result = result;
        }
    }

    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {

        String appName = null;
        String streamName = null;
        // Zero stands for no clientID, so a request with clientID=0 behaves as if it were absent.
        int clientID = 0;

        Map<String, List<String>> params = req.getParameterMap();

        if (req.getMethod().equalsIgnoreCase("post"))
            req.parseBodyForParams(true);

        if (params.containsKey("appName"))
            appName = params.get("appName").get(0);

        if (params.containsKey("clientID")) {
            try {
                // A non-numeric clientID such as "abc" ends the request with 400 and no body.
                clientID = Integer.parseInt(params.get("clientID").get(0));
            } catch (NumberFormatException e) {
                resp.setResponseCode(400);
                return;
            }
        }

        if (params.containsKey("streamName"))
            streamName = params.get("streamName").get(0);

        // If both clientID and streamName are given, clientID wins and streamName is ignored.
        if ((appName != null) && (clientID != 0 || streamName != null)) {
            IApplication app = vhost.getApplication(appName);
            // Only the "_definst_" instance is searched; an unknown app gives a null instance and
            // a result of 0.
            IApplicationInstance appInstance = app == null ? null : app.getAppInstance("_definst_");

            String retStr = null;
            if (appInstance == null) {
                WMSLoggerFactory.getLogger(null).info("====appInstance is null");
            }
            if (appInstance != null) {
                WMSLoggerFactory.getLogger(null).info("====appInstance is not null");
				// An unknown clientID leaves retStr null, which falls through to a result of 0.
				if (clientID != 0) {
					IClient client = appInstance.getClientById(clientID);
					if (client != null) {
						client.setShutdownClient(true);
						retStr = new Gson().toJson(new ShutDownClientReponse(1));

					}
				} else {
					int clientCnt = 0;
					Iterator<IClient> clientsList = appInstance.getClients().iterator();
					while (clientsList.hasNext()) {
						IClient client = clientsList.next();
						WMSProperties p = client.getProperties();
                        if (p.containsKey("publishStreamName")) {
                            // Every client publishing the named stream is flagged, so two
                            // publishers of "cam1" give {"result":2}.
                            if (p.getPropertyStr("publishStreamName").equals(streamName)) {
                                WMSLoggerFactory.getLogger(null).info("publishStreamName:" + p.getPropertyStr("publishStreamName") + "=" + streamName);
                                clientCnt++;
                                WMSLoggerFactory.getLogger(null).error("HttpProvider: shut down " + streamName + "-" + client.getClientId());
                                client.setShutdownClient(true);
                            } else
                                WMSLoggerFactory.getLogger(null).info("publishStreamName:" + p.getPropertyStr("publishStreamName") + "!=" + streamName);
						} else
							WMSLoggerFactory.getLogger(null).info("publishStreamName =null");

                    }
					retStr = new Gson().toJson(new ShutDownClientReponse(clientCnt));
				}

            }
			// Covers a missing app instance and a clientID with no matching client.
			if (retStr == null)
			retStr = new Gson().toJson(new ShutDownClientReponse(0));
            try {
                OutputStream out = resp.getOutputStream();
                out.write(retStr.getBytes());


            } catch (Exception e) {
                // A write failure turns into status 500, though bytes already written may have
                // reached the client.
                resp.setResponseCode(500);
                WMSLoggerFactory.getLogger(null).error("360HttpProvider: " + e.toString());
            }
        } else
            resp.setResponseCode(400);
    }
}
