/*
 * Tells an outside HTTP endpoint when a live stream is published or unpublished, and when a
 * published stream has had no players for 20 seconds. onStreamCreate attaches a StreamListener to
 * each stream. Its onPublish and onUnPublish post JSON status requests through the shared
 * WSClient, and they keep one PlayStreamMonitor per stream name in playMonitorMap. A monitor's
 * timer starts while a name has no RTMP or HTTP players and stops when a player arrives, so the
 * no-player notice is sent only if that gap lasts 20 seconds. onAppStart must run first, since it
 * sets the fields the other handlers read.
 */
package com.lorrifen.wms;

import com.google.gson.Gson;
import com.wowza.util.IOPerformanceCounter;
import com.wowza.wms.amf.AMFDataList;
import com.wowza.wms.amf.AMFPacket;
import com.wowza.wms.application.IApplication;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.client.IClient;
import com.wowza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.wowza.wms.module.ModuleBase;
import com.wowza.wms.request.RequestFunction;
import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.stream.IMediaStreamActionNotify2;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Security360Module extends ModuleBase {
    public static final String MODULE_NAME = "Security360Module";

    /**
     * Set by onAppStart. logOnFunc(client) and onStreamDestroy dereference it, so they need
     * onAppStart to have run.
     */
    IApplicationInstance appInstance = null;
    IApplication app = null;

    /**
     * Maps a stream name to its single monitor. Every access in this class synchronizes on the map
     * itself. Because onPublish only adds a monitor when the name is absent, a second publisher
     * under the same name keeps the first publisher's monitor.
     */
    Map<String, PlayStreamMonitor> playMonitorMap = new HashMap<>();

    /**
     * One client is shared by the publish, unpublish and no-player notifications.
     */
    WSClient wsClient = null;

    /**
     * Stays null unless onAppStart finds the Security360StreamStatusNotifyUrl property, because
     * the current null value is passed as the default.
     */
    String notifyUrl = null;

    /**
     * Snapshot of the stream's IO counters taken at unpublish. Gson serializes the private fields,
     * so the field names become the JSON keys under perfData.
     */
    public class PublishStreamPerformanceData {
        private final long inBytes;
        private final double inBytesRate;
        private final long inCount;
        private final double inCountRate;
        private final long lossBytes;
        private final double lossBytesRate;
        private final long lossCount;
        private final double lossCountRate;

        public PublishStreamPerformanceData(long inBytes, double inBytesRate, long inCount, double inCountRate, long lossBytes,
                double lossBytesRate, long lossCount, double lossCountRate) {
            this.inBytes = inBytes;
            this.inBytesRate = inBytesRate;
            this.inCount = inCount;
            this.inCountRate = inCountRate;
            this.lossBytes = lossBytes;
            this.lossBytesRate = lossBytesRate;
            this.lossCount = lossCount;
            this.lossCountRate = lossCountRate;
        }
    }

    /**
     * JSON body posted to notifyUrl. The status values sent are 0 on publish, 1 on unpublish, 2
     * when no one played after publish, and 3 when the last player left. The short constructor
     * leaves perfData null, and Gson omits null fields by default, so those bodies carry no
     * perfData key.
     */
    public class NotifyPublishStatusRequest {
        private final String streamName;
        private final String appName;
        private final int clientID;
        private final long connectTime;
        private final double timeRunningSeconds;
        private final int status;
        private final PublishStreamPerformanceData perfData;


        public NotifyPublishStatusRequest(String appName, String streamName, int clientID, int status, long connectTime, double timeRunningSeconds) {
            this.streamName = streamName;
            this.appName = appName;
            this.clientID = clientID;
            this.connectTime = connectTime;
            this.timeRunningSeconds =timeRunningSeconds;
            this.status = status;
            this.perfData = null;
        }

        public NotifyPublishStatusRequest(String appName, String streamName, int clientID, int status, long connectTime, double timeRunningSeconds,  PublishStreamPerformanceData perfData) {
            this.streamName = streamName;
            this.appName = appName;
            this.clientID = clientID;
            this.connectTime = connectTime;
            this.timeRunningSeconds =timeRunningSeconds;
            this.status = status;
            this.perfData = perfData;
        }
    }

    public class NotifyPublishStatusResponse {
        public final long streamID;
        public final String userID;

        public NotifyPublishStatusResponse(long streamID, String userID) {
            this.streamID = streamID;
            this.userID = userID;
        }
    }

    /**
     * Any exception is logged and swallowed, so a failure here leaves the later fields null for
     * every other handler.
     */
    public void onAppStart(IApplicationInstance appInstance) {
        try {
            logOnFunc("onAppStart", appInstance);

            this.appInstance = appInstance;

            this.app = appInstance.getApplication();

            this.wsClient = new WSClient();

            WMSProperties props = appInstance.getProperties();
            notifyUrl = props.getPropertyStr("Security360StreamStatusNotifyUrl", notifyUrl);

        } catch (Exception err) {
            getLogger().error("Security360Module.onAppStart: " + err, err);
        }
    }

    public void onAppStop(IApplicationInstance appInstance) {
        logOnFunc("onAppStop", appInstance);
    }

    public void onConnect(IClient client, RequestFunction function, AMFDataList params) {
        logOnFunc("onConnect", client, String.format("uri=%s queryString=%s flashVer=%s", client.getUri(), client.getQueryStr(), client.getFlashVer()));
    }

    public void onConnectAccept(IClient client) {
        logOnFunc("onConnectAccept", client, "");
    }

    public void onConnectReject(IClient client) {
        logOnFunc("onConnectReject", client, "");
    }

    public void onDisconnect(IClient client) {
        logOnFunc("onDisconnect", client, "");
    }

    /**
     * The listener is stored in the stream's properties under "streamActionNotifier" so that
     * onStreamDestroy can find the same instance and remove it.
     */
    public void onStreamCreate(IMediaStream stream) {
        try {
            logOnFunc("onStreamCreate[Begin]", stream);
            IMediaStreamActionNotify2 actionNotify = new StreamListener();

            WMSProperties props = stream.getProperties();
            // The lookup in onStreamDestroy locks the same properties object.
            synchronized(props) {
                props.put("streamActionNotifier", actionNotify);
            }
            stream.addClientListener(actionNotify);

            logOnFunc("onStreamCreate[End]", stream);
        } catch (Exception e) {
            getLogger().error("Security360Module.onStreamCreate exception thrown: " + e, e);
        }
    }

    /**
     * When a play stream is destroyed and no RTMP or HTTP players remain for its name, the name's
     * monitor is started with status 3. When a non-play stream (the publisher) is destroyed, the
     * monitor is stopped and dropped. In both cases the listener is then detached.
     */
    public void onStreamDestroy(IMediaStream stream) {
        try {
            logOnFunc("onStreamDestroy[Begin]", stream);

            int httpStreamCnt = appInstance.getHTTPStreamerSessionCount(stream.getName());
            int rtmpPlayStreamCnt = appInstance.getPlayStreamCount(stream.getName());

            // For Debug
            String streamName = stream.getName();
            boolean isPlay = stream.isPlay();
            int clientID = 0;

            if(stream.getClient() != null) {
                clientID = stream.getClient().getClientId();
            }
            int publishClientId = 0;

            // The publisher's client id is read here only for the log line below.
            synchronized(playMonitorMap) {
                if(playMonitorMap.containsKey(streamName)){
                    PlayStreamMonitor watchDog = playMonitorMap.get(streamName);
                    publishClientId = watchDog.clientID;
                }
            }

            String info = String.format("%s: playStreamCnt=%d httpStreamCnt=%d isPlay=%s clientID=%d  publishClientID=%d", streamName, rtmpPlayStreamCnt, httpStreamCnt, isPlay, clientID, publishClientId);
            getLogger().info("onDestroy [" + info + "]");

            if(stream.isPlay()) {
                // For example, the last HLS session has already ended and the last RTMP player now
                // leaves. Both counts are 0, so the timer starts. A new player within 20 seconds
                // stops it through onPlay or onHTTPCupertinoStreamingSessionCreate.
                if(rtmpPlayStreamCnt == 0 && httpStreamCnt == 0) {
                    synchronized(playMonitorMap) {
                        if(playMonitorMap.containsKey(streamName)) {
                            PlayStreamMonitor watchDog = playMonitorMap.get(streamName);
                            // start does nothing while a timer is already set, so a pending
                            // status-2 timer keeps its status.
                            watchDog.start(3);
                        }
                    }
                }
            } else {
                // This removes the monitor whatever client owns it, whereas onUnPublish compares
                // client ids first.
                synchronized(playMonitorMap) {
                    if(playMonitorMap.containsKey(streamName)) {
                        PlayStreamMonitor watchDog = playMonitorMap.get(streamName);
                        watchDog.stop();
                        playMonitorMap.remove(streamName);
                        getLogger().info("remove watchDog" + streamName);
                    }
                }
            }

            IMediaStreamActionNotify2 actionNotify = null;

            WMSProperties props = stream.getProperties();
            synchronized (props) {
                actionNotify = (IMediaStreamActionNotify2) props.get("streamActionNotifier");
            }
            if (actionNotify != null) {
                stream.removeClientListener(actionNotify);
                getLogger().info("removeClientListener: " + stream.getSrc());
            }

            logOnFunc("onStreamDestroy[End]", stream);
        } catch (Exception e) {
            getLogger().error("Security360Module.onStreamDestroy exception thrown: " + e, e);
        }
    }

    public void onCall(String handlerName, IClient client, RequestFunction function, AMFDataList params) {
        logOnFunc("onCall", client, "handlerName=" + handlerName);
    }

    /**
     * A new HLS session for a name cancels that name's pending no-player timer. The monitor stays
     * in the map, so a later destroy can start it again.
     */
    public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpCupertinoStreamingSession) {
        logOnFunc("onHTTPCupertinoStreamingSessionCreate", httpCupertinoStreamingSession);
        String streamName = httpCupertinoStreamingSession.getStreamName();

        synchronized(playMonitorMap) {
            if(playMonitorMap.containsKey(streamName)){
                PlayStreamMonitor watchDog = playMonitorMap.get(streamName);
                watchDog.stop();
            }
        }
    }

    public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpCupertinoStreamingSession) {
        logOnFunc("onHTTPCupertinoStreamingSessionDestroy", httpCupertinoStreamingSession);
    }



    /**
     * One instance is attached to each stream. Only onPlay, onPublish and onUnPublish change
     * state; the other callbacks are empty or only log.
     */
    class StreamListener implements IMediaStreamActionNotify2{
        public void onPause(IMediaStream stream, boolean isPause, double location) {
        }

        /**
         * Cancels any pending no-player timer for the name being played.
         */
        public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset) {
            logOnFunc("onPlay[Begin]", stream);

            synchronized(playMonitorMap) {
                if(playMonitorMap.containsKey(streamName)) {
                    PlayStreamMonitor watchDog = playMonitorMap.get(streamName);
                    watchDog.stop();
                }
            }

            logOnFunc("onPlay[End]", stream);
        }
        public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {
            logOnFunc("onPublish[Begin]", stream);

            IClient client = stream.getClient();
            // A stream from an ingest source has no client: its connect and running times go as 0.
            if(client != null) {
                // Stores the published name on the client's properties.
                client.getProperties().setProperty("publishStreamName", streamName);
            }

            // Status 0 marks a publish. It is sent without performance data.
            final NotifyPublishStatusRequest request = new NotifyPublishStatusRequest(app.getName(), streamName, stream.getClientId(), 0, client != null ? client.getConnectTime() : 0, client != null ? client.getTimeRunningSeconds() : 0.0);
            // The POST runs on the vhost thread pool, so this callback does not wait on the HTTP
            // call.
            appInstance.getVHost().getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    Gson g = new Gson();
                    String postRequest = g.toJson(request);
                    getLogger().info("Notify publish for " + streamName + " [" + stream.getClientId() + "] begin");
                    WSClient.Response response = wsClient.post(notifyUrl, postRequest);
                    // A null response means WSClient caught an exception. Any status other than
                    // 200, including other 2xx codes, is logged as unexpected. No call is retried.
                    if(response == null){
                        getLogger().error("Notify publish for " + streamName + " [" + stream.getClientId() + "] failed");
                    }else if(response.status == 200) {
                        getLogger().info("Notify publish for " + streamName + " [" + stream.getClientId() + "] succeeded");
                    }else{
                        getLogger().error("Notify publish for " + streamName + " [" + stream.getClientId() + "] get unexpected response");
                    }
                }
            });

            int httpStreamCnt = appInstance.getHTTPStreamerSessionCount(stream.getName());
            int playStreamCnt = appInstance.getPlayStreamCount(stream.getName());
            getLogger().info("onPublish " + streamName + " " + stream.getClientId() + " playCount=" + playStreamCnt + " httpStreamCnt=" + httpStreamCnt);

            synchronized(playMonitorMap) {
                // If a monitor for this name already exists, it is kept as is and no timer is
                // started.
                if(! playMonitorMap.containsKey(streamName)) {
                    PlayStreamMonitor watchDog = new PlayStreamMonitor(streamName, stream.getClientId(), client != null ? client.getConnectTime() : 0);

                    // The status-2 timer starts only when nobody is already playing. The monitor
                    // is stored either way, so a later stream destroy can start it with status 3.
                    if (httpStreamCnt == 0 && playStreamCnt == 0) {
                        watchDog.start(2);
                    }
                    playMonitorMap.put(streamName, watchDog);
                }
            }
            logOnFunc("onPublish[End]", stream);

        }
        public void onSeek(IMediaStream stream, double location) {
        }
        public void onStop(IMediaStream stream) {
            logOnFunc("onStop", stream);
        }
        public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {
            logOnFunc("onUnPublish[Begin]", stream);
            IClient client = stream.getClient();

            IOPerformanceCounter perf = stream.getMediaIOPerformance();

            // Status 1 marks an unpublish and carries the counters read from getMediaIOPerformance
            // at this moment.
            final NotifyPublishStatusRequest request = new NotifyPublishStatusRequest(app.getName(), streamName, stream.getClientId(), 1, client != null ? client.getConnectTime() : 0, client != null ? client.getTimeRunningSeconds() : 0.0, new PublishStreamPerformanceData(perf.getMessagesInBytes(), perf.getMessagesInBytesRate(), perf.getMessagesInCount(), perf.getMessagesInCountRate(),
                    perf.getMessagesLossBytes(), perf.getMessagesLossBytesRate(), perf.getMessagesLossCount(), perf.getMessagesLossCountRate()));

            appInstance.getVHost().getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    Gson g =  new Gson();
                    String postRequest = g.toJson(request);
                    getLogger().info("Notify unpublish for " + streamName + " [" + stream.getClientId() + "] begin");
                    WSClient.Response response = wsClient.post(notifyUrl, postRequest);
                    if(response == null) {
                        getLogger().error("Notify unpublish for " + streamName + " [" + stream.getClientId() + "] failed");
                    }else if(response.status == 200) {
                        getLogger().info("Notify unpublish for " + streamName + " [" + stream.getClientId() + "] succeeded");
                    }else{
                        getLogger().error("Notify unpublish for " + streamName + " [" + stream.getClientId() + "] get unexpected response");
                    }
                }
            });

            synchronized(playMonitorMap) {
                PlayStreamMonitor currentMonitor = playMonitorMap.get(streamName);
                // Removes the monitor only if it belongs to this publisher. For example, if the
                // monitor holds client 5 and client 7 unpublishes the same name, the monitor
                // stays.
                if (currentMonitor != null && currentMonitor.clientID == stream.getClientId()) {
                    getLogger().info("Remove playmonitor " + streamName + " " + currentMonitor.clientID);
                    currentMonitor.stop();
                    playMonitorMap.remove(streamName);
                }
            }
            logOnFunc("onUnPublish[End]", stream);
        }
        public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket) {
        }
        public void onPauseRaw(IMediaStream stream, boolean isPause, double location) {
        }}

    /**
     * Holds at most one pending one-shot timer. Its start and stop are called while the caller
     * holds the playMonitorMap lock.
     */
    private class PlayStreamMonitor{
        private String streamName;
        public int clientID;
        public long connectTime;
        public Timer mTimer;

        public PlayStreamMonitor(String streamName, int clientID, long connectTime){
            this.streamName = streamName;
            this.clientID = clientID;
            this.connectTime = connectTime;
        }

        /**
         * Does nothing while mTimer is set. The given status goes into the request, and the
         * running time is sent as 0.0.
         */
        public void start(final int status) {
            if(mTimer == null) {
                // Each Timer runs its task on a thread of its own.
                mTimer = new Timer();
                TimerTask mTask = new TimerTask() {
                    @Override
                    public void run() {
                        getLogger().info(String.format("PlayMonitor detected %s clientId=%d have no player after published 20 seconds", streamName, clientID));
                        NotifyPublishStatusRequest request = new NotifyPublishStatusRequest(app.getName(), streamName, clientID, status, connectTime, 0.0);

                        Gson g = new Gson();
                        String postRequest = g.toJson(request);
                        getLogger().info("Notify no player for " + streamName + " [" + clientID + "] begin");
                        WSClient.Response response = wsClient.post(notifyUrl, postRequest);
                        if (response == null) {
                            getLogger().error("Notify no player for " + streamName + " [" + clientID + "] failed");
                        } else if (response.status == 200) {
                            getLogger().info("Notify no player for " + streamName + " [" + clientID + "] succeeded");
                        } else {
                            getLogger().error("Notify no player for " + streamName + " [" + clientID + "] get unexpected response");
                        }
                    }
                };
                // The task fires once after 20000 ms. After that, mTimer stays set, so a later
                // start() schedules nothing until stop() clears it.
                mTimer.schedule(mTask, 20 * 1000);
                getLogger().info(String.format("PlayMonitor for %s clientId=%d begin", streamName, clientID));
            }
        }
        /**
         * Cancelling drops a pending task. Clearing mTimer lets the next start() schedule a new
         * timer.
         */
        public void stop() {
            if(mTimer != null) {
                mTimer.cancel();
                mTimer = null;
                getLogger().info(String.format("PlayMonitor for %s clientId=%d stopped", streamName, clientID));
            }
        }
    }

    /**
     * Builds one debug log line describing the stream. If both flags are set, typeStr ends as
     * "play" because that check comes last.
     */
    private void debugMediaStatus(String action, IMediaStream stream){
        boolean isPublish = stream.isPublisherStream();
        boolean isPlay = stream.isPlay();
        int clientID = stream.getClientId();
        String typeStr = "unknown";
        if(isPublish) typeStr = "publish";
        if(isPlay) typeStr = "play";
        boolean isOpen = stream.isOpen();
        boolean isPlaying = stream.isPlaying();
        String streamType = stream.getStreamType();
        String streamPacketize = stream.getLiveStreamPacketizer();
        String appName = "null";
        if(stream.getClient() != null){
            appName = "[" + stream.getClient().getApplication().getName() + "|" + stream.getContextStr() + "||"+ stream.getName() + "|" + stream.getQueryStr() + "]";
        }

        String info = String.format("%s: %d %s isOpen=%s isPlay=%s isPublish=%s isPlaying=%s streamType=%s streamPacketize=%s"
                , appName, clientID, typeStr, isOpen, isPlay, isPublish, isPlaying, streamType, streamPacketize
        );
        getLogger().info(action + "[" + info + "]");
    }

    /**
     * Logs nothing when the application or the instance name is null.
     */
    private void logOnFunc(String funcName, IApplicationInstance appInstance) {
        if(appInstance.getApplication() == null || appInstance.getName() == null) {
            return;
        }
        String fullname = appInstance.getApplication().getName() + "/" + appInstance.getName();

        getLogger().info(funcName + ": " + fullname);
    }

    /**
     * Reads appInstance, so it needs onAppStart to have run.
     */
    private void logOnFunc(String funcName, IClient client, String extraInfo) {
        String fullname = appInstance.getApplication().getName() + "/" + appInstance.getName();

        String logStr = funcName + ": " + fullname + " clientId=" + client.getClientId();
        if(extraInfo != null && extraInfo != "")
            getLogger().info(logStr + " " + extraInfo);
        else {
            getLogger().info(logStr);
        }
    }

    private void logOnFunc(String funcName, IMediaStream stream) {
        getLogger().info(funcName + ": " + stream.getContextStr() + String.format(" clientId=%d streamType=%s", stream.getClientId(), stream.getStreamType()));
    }

    private void logOnFunc(String funcName, HTTPStreamerSessionCupertino httpCupertinoStreamingSession) {
        getLogger().info(funcName + ": " + httpCupertinoStreamingSession.getUri() + String.format(" name=%s queryStr=%s ext=%s sessionId=%s isAccept=%s isValidated=%s",
                httpCupertinoStreamingSession.getStreamName(),
                httpCupertinoStreamingSession.getQueryStr(),
                httpCupertinoStreamingSession.getStreamExt(),
                httpCupertinoStreamingSession.getSessionId(),
                httpCupertinoStreamingSession.isAcceptSession(),
                httpCupertinoStreamingSession.isValidated())
        );
    }

}
