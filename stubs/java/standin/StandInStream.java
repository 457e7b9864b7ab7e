// Stand-in for the streaming server: a publish or play stream of the in-memory host (see StandInServer).
package standin;

import com.wowza.util.IOPerformanceCounter;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.client.IClient;
import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.stream.IMediaStreamActionNotify2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a stream's name, its owning client and whether it plays. Unlike the server's streams,
 * getStreamType always gives live, getLiveStreamPacketizer and getQueryStr give empty strings, and
 * getContextStr joins fixed application and instance names to the stream name.
 */
class StandInStream implements IMediaStream {
    private static int nextSrc = 1;

    final String name;
    final StandInClient client;
    final boolean play;
    final int src = nextSrc++;
    final WMSProperties properties = new WMSProperties();
    final List<IMediaStreamActionNotify2> listeners = new CopyOnWriteArrayList<>();
    final IOPerformanceCounter performance = new IOPerformanceCounter();
    boolean open = true;

    StandInStream(String name, StandInClient client, boolean play) {
        this.name = name;
        this.client = client;
        this.play = play;
    }

    public String getName() {
        return name;
    }

    public int getSrc() {
        return src;
    }

    public IClient getClient() {
        return client;
    }

    public int getClientId() {
        return client == null ? -1 : client.getClientId();
    }

    public WMSProperties getProperties() {
        return properties;
    }

    public void addClientListener(IMediaStreamActionNotify2 listener) {
        listeners.add(listener);
    }

    public void removeClientListener(IMediaStreamActionNotify2 listener) {
        listeners.remove(listener);
    }

    public IOPerformanceCounter getMediaIOPerformance() {
        return performance;
    }

    public boolean isPlay() {
        return play;
    }

    public boolean isPublisherStream() {
        return !play;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isPlaying() {
        return open && play;
    }

    public String getStreamType() {
        return "live";
    }

    public String getLiveStreamPacketizer() {
        return "";
    }

    public String getContextStr() {
        return "live/_definst_/" + name;
    }

    public String getQueryStr() {
        return "";
    }
}
