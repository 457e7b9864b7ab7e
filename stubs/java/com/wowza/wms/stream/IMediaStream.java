// Stand-in for the streaming server's API, which the server provides at run time: only what this project calls.
package com.wowza.wms.stream;

import com.wowza.util.IOPerformanceCounter;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.client.IClient;

public interface IMediaStream {
    String getName();

    int getSrc();

    IClient getClient();

    int getClientId();

    WMSProperties getProperties();

    void addClientListener(IMediaStreamActionNotify2 listener);

    void removeClientListener(IMediaStreamActionNotify2 listener);

    IOPerformanceCounter getMediaIOPerformance();

    boolean isPlay();

    boolean isPublisherStream();

    boolean isOpen();

    boolean isPlaying();

    String getStreamType();

    String getLiveStreamPacketizer();

    String getContextStr();

    String getQueryStr();
}
