/*
 * Client side of a playback connection: it turns incoming packets into calls on three
 * collaborators, and turns their callbacks into outgoing packets or listener notifications.
 * Calendar and list responses go to the request coordinator, which later calls the notify methods.
 * Frames go into the media dispatcher, which hands them back through dispatchMedia to the state
 * machine, whose context callbacks reach the listener. Public play and pause go through the state
 * machine, which decides via contextPlayRequested and contextStopRequested what is sent. The
 * dispatcher is started in the constructor and shut down in cleanup.
 */
package kr.bratato.network.playback;

import kr.bratato.base.BitMask32;
import kr.bratato.base.Date;
import kr.bratato.base.Interval;
import kr.bratato.iMon1.networkservice.PlaybackRequestCoordinator;
import kr.bratato.media.MediaFrame;
import kr.bratato.media.MediaPosition;
import kr.bratato.network.NetworkClient;
import kr.bratato.network.Packet;
import kr.bratato.network.ProfileListSyncOption;
import kr.bratato.network.SelectDispatcher;

public class PlaybackClient extends NetworkClient implements  IPlaybackStateMachineContext, IMediaDispatcherContext, PlaybackRequestCoordinator.IPlaybackRequestCoordinatorDelegate {
    /**
     * Each of the three collaborators receives this client as its callback context, so every
     * callback below runs against these same instances.
     */
    private PlaybackStateMachine _stateMachine = new PlaybackStateMachine(this);
    private MediaDispatcher _mediaDispatcher = new MediaDispatcher(this);
    private PlaybackRequestCoordinator _requestCoordinator = new PlaybackRequestCoordinator(this);

    public PlaybackClient(SelectDispatcher dispatcher) {
        super(dispatcher);
        // The dispatcher runs from construction until cleanup() shuts it down.
        _mediaDispatcher.startup();
    }

    /**
     * Narrows the inherited listener field; a listener that does not implement
     * PlaybackClientListener makes every call here throw ClassCastException.
     */
    private PlaybackClientListener listener() {
        return ((PlaybackClientListener) listener);
    }

    private void handleRecordingCalendarMessage(Packet packet) {
        // Each response handler seeks past the header so the payload object's constructor starts
        // reading at the first payload field.
        packet.seekToPayload();
        _requestCoordinator.recordingCalendarReceived(new Calendar(packet));
    }

    private void handleRecordingTimeSliceListMessage(Packet packet) {
        packet.seekToPayload();
        _requestCoordinator.recordingTimeSliceListReceived(new TimeSliceList(packet));
    }

    private void handleRecordingSectionListMessage(Packet packet) {
        packet.seekToPayload();
        _requestCoordinator.recordingSectionListReceived(new SectionList(packet));
    }

    private void handleEventCalendarMessage(Packet packet) {
        packet.seekToPayload();
        _requestCoordinator.eventCalendarReceived(new Calendar(packet));
    }

    private void handleEventListMessage(Packet packet) {
        packet.seekToPayload();
        _requestCoordinator.eventListReceived(new EventList(packet));
    }

    private void handleMediaFrameMessage(Packet packet) {
        packet.seekToPayload();
        // Fields are read in wire order: visibility flag, then position, then frame; reading them
        // in another order misreads the rest of the payload.
        boolean visible = packet.getBool();
        MediaPosition position = new MediaPosition(packet);
        MediaFrame frame = new MediaFrame(packet);
        _mediaDispatcher.push(frame, position, visible);
    }

    private void handlePauseMessage(Packet packet) {
        packet.seekToPayload();
        // The state machine records the stop and runs its state's handling before the dispatcher
        // is told a pause arrived.
        _stateMachine.playerStopped(PauseReason.parsePauseReason(packet.getInt32()));
        _mediaDispatcher.setReceivePause();
    }

    private void requestPlaybackInterval(Interval interval) {
        Packet packet = new Packet(PlaybackMessageType.PlaybackInterval.value());
        packet.putObject(interval);
        packet.pack();
        sendPacket(packet);
    }

    private void requestPlay(PlayRequest request) {
        // When the request carries an interval, it goes out first as its own PlaybackInterval
        // message, ahead of the request packet.
        if (request.interval() != null) {
            requestPlaybackInterval(request.interval());
        }

        Packet packet = new Packet();
        packet.putObject(request);
        packet.pack();
        this.sendPacket(packet);
    }

    private void requestPause(MediaPosition lastPosition) {
        Packet packet = new Packet(PlaybackMessageType.Pause.value());
        packet.putObject(lastPosition);
        packet.pack();
        this.sendPacket(packet);
    }

    @Override
    protected void loginSucceed() {
        // After login the state machine gets its connected trigger, and the coordinator is reset
        // with the same cleanup call used on teardown.
        _stateMachine.connected();
        _requestCoordinator.cleanup();
    }

    public void requestRecordingCalendar(Date from, Date to) {
        _requestCoordinator.requestRecordingCalendar(from, to);
    }

    public void requestRecordingTimeSliceList(Date date, BitMask32 channelMask) {
        _requestCoordinator.requestRecordingTimeSliceList(date, channelMask);
    }

    public void requestRecordingSectionList(Interval interval, BitMask32 channelMask) {
        _requestCoordinator.requestRecordingSectionList(interval, channelMask);
    }

    public void requestEventCalendar(Date from, Date to) {
        _requestCoordinator.requestEventCalendar(from, to);
    }

    public void requestEventList(EventListRequest request) {
        _requestCoordinator.requestEventList(request);
    }

    public void requestEventListContinue(int maxItemCount, boolean forward) {
        _requestCoordinator.requestEventListContinue(maxItemCount, forward);
    }

    /**
     * Play and pause only drive the state machine; whether anything is sent depends on its current
     * state.
     */
    public void play(PlayRequest request) {
        _stateMachine.requestPlay(request);
    }

    public void pause() {
        _stateMachine.requestStop();
    }

    public void fluchCache() {
        _requestCoordinator.flush();
    }

    @Override
    public void analyzePacket(Packet packet, Object attachment) {
        // Playback message types are handled here; any other type falls through to the base class.
        int msgType = packet.messageType();
        if (msgType == PlaybackMessageType.RecordingCalendar.value())
            handleRecordingCalendarMessage(packet);
        else if (msgType == PlaybackMessageType.RecordingTimeSliceList.value())
            handleRecordingTimeSliceListMessage(packet);
        else if (msgType == PlaybackMessageType.RecordingSectionList.value())
            handleRecordingSectionListMessage(packet);
        else if (msgType == PlaybackMessageType.EventCalendar.value())
            handleEventCalendarMessage(packet);
        else if (msgType == PlaybackMessageType.EventList.value())
            handleEventListMessage(packet);
        else if (msgType == PlaybackMessageType.MediaFrame.value()) {
            handleMediaFrameMessage(packet);
        } else if (msgType == PlaybackMessageType.Pause.value()) {
            // The loop runs once, so the thread handling the packet sleeps about 10 ms before the
            // pause is processed; an interruption is printed and otherwise ignored.
            for (int i = 0; i < 1; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignore) {
                    ignore.printStackTrace();
                }
            }
            handlePauseMessage(packet);
        } else
            super.analyzePacket(packet, attachment);
    }

    @Override
    public ProfileListSyncOption.ProfileType supportingProfile() {
        return ProfileListSyncOption.ProfileType.ProfileTypePlayback;
    }

    @Override
    public void contextPlayRequested(PlayRequest request) {
        // Sends the request, then passes the request's speed and direction to the dispatcher's
        // setSync, and only then tells the listener.
        this.requestPlay(request);
        _mediaDispatcher.setSync(request.speed(), request.direction());
        listener().playbackRequested(connectedSocketChannel, request);
    }

    @Override
    public void contextStopRequested() {
        // Reports where playback stood: the position of the last visible video frame, or
        // MediaPosition.NullPosition() if none has been seen yet.
        this.requestPause(_stateMachine.lastPoppedPosition());
    }

    @Override
    public void contextPlaybackStarted(PlayRequest request, MediaFrame frame, MediaPosition position, boolean visible) {
        listener().playbackStarted(connectedSocketChannel, frame, position, visible);
    }

    @Override
    public void contextPlaybackStopped(PauseReason pauseReason, PlayRequest lastRequest) {
        listener().playbackPaused(connectedSocketChannel, pauseReason, lastRequest);
    }

    @Override
    public void contextMediaFrameReceived(MediaFrame frame, MediaPosition position, boolean visible) {
        listener().mediaFrameReceived(connectedSocketChannel, frame, position, visible);
    }

    @Override
    public void contextClearMediaQueue() {
        _mediaDispatcher.clear();
    }

    @Override
    public void contextClearMediaSync() {
        _mediaDispatcher.clearSync();
    }


    @Override
    public void cleanup() {
        // Tears down the coordinator and then the dispatcher before the base class cleanup runs.
        _requestCoordinator.cleanup();
        _mediaDispatcher.shutdown();

        super.cleanup();
    }

    /**
     * Dispatcher callbacks: both are forwarded into the state machine, which serialises them with
     * its lock.
     */
    @Override
    public void allMediaDispatched() {
        _stateMachine.allMediaDispatched();
    }

    @Override
    public void dispatchMedia(MediaFrame frame, MediaPosition position, boolean visible) {
        _stateMachine.mediaFrameReceived(frame, position, visible);
    }

    /**
     * Coordinator callbacks that build request packets; each packet is typed, filled in a fixed
     * field order, packed, then sent.
     */
    @Override
    public void sendRecordingCalendarRequest(Date dateFrom, Date dateTo) {
        Packet packet = new Packet(PlaybackMessageType.RecordingCalendar.value());
        packet.putObject(dateFrom);
        packet.putObject(dateTo);
        packet.pack();
        sendPacket(packet);
    }

    @Override
    public void sendRecordingTimeSliceListRequest(Date date, BitMask32 channelMask) {
        Packet packet = new Packet(PlaybackMessageType.RecordingTimeSliceList.value());
        // The single date is wrapped in an Interval, followed by the channel mask.
        packet.putObject(new Interval(date));
        packet.putObject(channelMask);
        packet.pack();
        sendPacket(packet);
    }

    @Override
    public void sendRecordingSectionListRequest(Interval interval, BitMask32 channelMask) {
        Packet packet = new Packet(PlaybackMessageType.RecordingSectionList.value());
        // Here the mask precedes the interval, the reverse of the time-slice request.
        packet.putObject(channelMask);
        packet.putObject(interval);
        packet.pack();
        sendPacket(packet);
    }

    @Override
    public void sendEventCalendarRequest(Date dateFrom, Date dateTo) {
        Packet packet = new Packet(PlaybackMessageType.EventCalendar.value());
        packet.putObject(dateFrom);
        packet.putObject(dateTo);
        // A constant false flag trails the two dates.
        packet.putBool(false);
        packet.pack();
        sendPacket(packet);
    }

    @Override
    public void sendEventListRequest(EventListRequest request) {
        Packet packet = new Packet(PlaybackMessageType.EventList.value());
        // Field order: interval, channel mask, event mask, then the maximum count.
        packet.putObject(request.interval());
        packet.putObject(request.channelMask());
        packet.putObject(request.eventMask());
        packet.putInt(request.maxCount());
        packet.pack();
        sendPacket(packet);
    }

    @Override
    public void sendEventListContinueRequest(int maxItemCount, boolean forward) {
        Packet packet = new Packet(PlaybackMessageType.EventListContinue.value());
        // The direction flag is written before the count, opposite to the parameter order.
        packet.putBool(forward);
        packet.putInt(maxItemCount);
        packet.pack();
        sendPacket(packet);
    }

    /**
     * Coordinator callbacks with parsed results; each is forwarded to the listener together with
     * the connected socket channel.
     */
    @Override
    public void notifyRecordingCalendarReceived(Calendar calendar) {
        listener().recordingCalendarReceived(connectedSocketChannel, calendar);
    }

    @Override
    public void notifyRecordingTimeSliceListReceived(TimeSliceList timeSliceList) {
        listener().recordingTimeSliceListReceived(connectedSocketChannel, timeSliceList);
    }

    @Override
    public void notifyRecordingSectionListReceived(SectionList sectionList) {
        listener().recordingSectionListReceived(connectedSocketChannel, sectionList);
    }

    @Override
    public void notifyEventCalendarReceived(Calendar calendar) {
        listener().eventCalendarReceived(connectedSocketChannel, calendar);
    }

    @Override
    public void notifyEventListReceived(EventList eventList) {
        listener().eventListReceived(connectedSocketChannel, eventList);
    }
}
