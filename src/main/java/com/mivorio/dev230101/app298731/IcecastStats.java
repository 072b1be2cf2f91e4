/*
 * Carries the listener and bitrate figures a stream server reports, plus the stream's name, as
 * plain fields. Metadata tasks return the shared empty() instance when they have no figures, so
 * callers can test for it by reference.
 */
package com.mivorio.dev230101.app298731;

/**
 * Figures a stream server reports about a stream. The one instance returned by empty() stands
 * for no figures, and callers compare with it by reference.
 */
public class IcecastStats {

    private static final IcecastStats EMPTY = new IcecastStats();

    public int currentListeners;
    /**
     * 0 when the stream is offline.
     */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String streamName;

    /**
     * The name of what the stream is playing, or "" when none is known.
     */
    public String getStreamName() {
        return streamName != null ? streamName : "";
    }

    public static IcecastStats empty() {
        return EMPTY;
    }
}
