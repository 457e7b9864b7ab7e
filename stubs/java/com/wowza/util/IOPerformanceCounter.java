// Stand-in for the streaming server's API, which the server provides at run time: only what this project calls.
package com.wowza.util;

/** Counts the messages a stream receives; rates are per second since the counter was made. Nothing is lost here. */
public class IOPerformanceCounter {
    private final long startMillis = System.currentTimeMillis();
    private long messagesInBytes;
    private long messagesInCount;

    public synchronized void messageIn(long bytes) {
        messagesInBytes += bytes;
        messagesInCount++;
    }

    private double seconds() {
        return Math.max(1, System.currentTimeMillis() - startMillis) / 1000.0;
    }

    public synchronized long getMessagesInBytes() {
        return messagesInBytes;
    }

    public synchronized double getMessagesInBytesRate() {
        return messagesInBytes / seconds();
    }

    public synchronized long getMessagesInCount() {
        return messagesInCount;
    }

    public synchronized double getMessagesInCountRate() {
        return messagesInCount / seconds();
    }

    public long getMessagesLossBytes() {
        return 0;
    }

    public double getMessagesLossBytesRate() {
        return 0;
    }

    public long getMessagesLossCount() {
        return 0;
    }

    public double getMessagesLossCountRate() {
        return 0;
    }
}
