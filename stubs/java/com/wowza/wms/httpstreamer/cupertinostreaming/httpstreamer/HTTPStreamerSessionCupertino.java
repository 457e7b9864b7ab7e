// Stand-in for the streaming server's API, which the server provides at run time: only what this project calls.
package com.wowza.wms.httpstreamer.cupertinostreaming.httpstreamer;

/** One HLS session of a stream. */
public class HTTPStreamerSessionCupertino {
    private final String streamName;
    private final String sessionId;

    public HTTPStreamerSessionCupertino(String streamName, String sessionId) {
        this.streamName = streamName;
        this.sessionId = sessionId;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUri() {
        return streamName + "/playlist.m3u8";
    }

    public String getQueryStr() {
        return "";
    }

    public String getStreamExt() {
        return "m3u8";
    }

    public boolean isAcceptSession() {
        return true;
    }

    public boolean isValidated() {
        return true;
    }
}
