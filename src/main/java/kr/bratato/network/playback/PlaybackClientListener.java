/*
 * Callbacks through which a playback client reports to its owner: parsed calendar and list
 * responses, playback requests, start and pause transitions, and each frame passed on to it. Every
 * callback receives the connected socket channel, so one listener can tell several clients apart.
 */
package kr.bratato.network.playback;

import java.nio.channels.SocketChannel;

import kr.bratato.media.MediaFrame;
import kr.bratato.media.MediaPosition;
import kr.bratato.network.NetworkClientListener;

public interface PlaybackClientListener extends NetworkClientListener {
    void recordingCalendarReceived(SocketChannel socketChannel, Calendar calendar);

    void recordingTimeSliceListReceived(SocketChannel socketChannel, TimeSliceList timeSliceList);

    void recordingSectionListReceived(SocketChannel socketChannel, SectionList sectionList);

    void eventCalendarReceived(SocketChannel socketChannel, Calendar calendar);

    void eventListReceived(SocketChannel socketChannel, EventList eventList);

    void playbackRequested(SocketChannel socketChannel, PlayRequest request);

    void playbackStarted(SocketChannel socketChannel, MediaFrame frame, MediaPosition position, boolean visible);

    void playbackPaused(SocketChannel socketChannel, PauseReason reason, PlayRequest lastRequest);

    void mediaFrameReceived(SocketChannel socketChannel, MediaFrame frame, MediaPosition position, boolean visible);
}
