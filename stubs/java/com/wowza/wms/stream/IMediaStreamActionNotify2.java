// Stand-in for the streaming server's API, which the server provides at run time: only what this project calls.
package com.wowza.wms.stream;

import com.wowza.wms.amf.AMFPacket;

public interface IMediaStreamActionNotify2 {
    void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset);

    void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);

    void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);

    void onPause(IMediaStream stream, boolean isPause, double location);

    void onPauseRaw(IMediaStream stream, boolean isPause, double location);

    void onSeek(IMediaStream stream, double location);

    void onStop(IMediaStream stream);

    void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);
}
