/*
 * Serialises playback events under one reentrant lock and routes each to the current state object.
 * That state may change the current state through transitTo and act through the send, clear and
 * fire methods, which forward to the client context and so run while the lock is held. Alongside
 * the current state, the machine keeps the last request, the last pause reason and information
 * about the last visible video frame; channel-mask updates and pause requests rely on these. It
 * starts in the disconnected state.
 */
package kr.bratato.network.playback;

import java.util.EnumMap;
import java.util.concurrent.locks.ReentrantLock;

import kr.bratato.base.Assertion;
import kr.bratato.media.MediaFrame;
import kr.bratato.media.MediaPosition;

public class PlaybackStateMachine implements IPlaybackStateContext {
    /**
     * Reentrant, so a thread already holding the lock can take it again without blocking.
     */
    private ReentrantLock _lock = new ReentrantLock();

    private IPlaybackStateMachineContext _context;

    private EnumMap<PlaybackStateKey, PlaybackState> _stateMap = new EnumMap<PlaybackStateKey, PlaybackState>(PlaybackStateKey.class);

    protected enum PlaybackStateKey {
        DisconnectedPlaybackState,
        InitialPlaybackState,
        PlayingPlaybackState,
        StoppedByUserPlaybackState,
        StoppedAtTheEndPlaybackState,
        WaitingForStopPlaybackState,
        WaitingForNextResponsePlaybackState
    }

    private PlaybackState _currentState;

    private PauseReason _lastPauseReason;
    /**
     * Null until the first visible video frame passes through fireMediaFrameReceived.
     */
    private LastPoppedMediaInfo _lastPoppedMediaInfo;
    /**
     * The most recent request taken by requestPlay; channel-mask updates link back to it.
     */
    private PlayRequest _lastRequest;

    public PlaybackStateMachine(IPlaybackStateMachineContext context) {
        _context = context;

        _stateMap.put(PlaybackStateKey.DisconnectedPlaybackState, new DisconnectedPlaybackState(this));
        _stateMap.put(PlaybackStateKey.InitialPlaybackState, new InitialPlaybackState(this));
        _stateMap.put(PlaybackStateKey.PlayingPlaybackState, new PlayingPlaybackState(this));
        _stateMap.put(PlaybackStateKey.StoppedByUserPlaybackState, new StoppedByUserPlaybackState(this));
        _stateMap.put(PlaybackStateKey.StoppedAtTheEndPlaybackState, new StoppedAtTheEndPlaybackState(this));
        _stateMap.put(PlaybackStateKey.WaitingForStopPlaybackState, new WaitingForStopPlaybackState(this));
        _stateMap.put(PlaybackStateKey.WaitingForNextResponsePlaybackState, new WaitingForNextResponsePlaybackState(this));

        _currentState = _stateMap.get(PlaybackStateKey.DisconnectedPlaybackState);
    }

    private boolean isStoppedByUser() {
        return (_currentState == _stateMap.get(PlaybackStateKey.StoppedByUserPlaybackState));
    }

    private boolean shouldKeepPlayingWhenChannelUpdated(PlayRequest updateRequest) {
        // True only when the update follows a Play request and argument2 is 0, which
        // requestUpdateChannelMask sets when the machine was not stopped by the user.
        return updateRequest.prevRequest() != null && updateRequest.prevRequest().type() == PlayRequest.Type.Play && updateRequest.argument2() == 0;
    }

    private PlayRequest translatePlayRequest(PlayRequest request) {
        PlayRequest playRequest;

        // Only channel-mask updates are translated; every other request is sent as given.
        if (request.type() == PlayRequest.Type.UpdateChannelMask) {
            if (this.shouldKeepPlayingWhenChannelUpdated(request)) {

                // Keeps playing: the previous Play request is reused and changed in place, taking
                // the new mask and enabling audio when argument1 is non-zero.
                playRequest = request.prevRequest();
                playRequest.setChannelMask(request.channelMask());
                playRequest.enableAudio(request.argument1() != 0);
            } else {

                // Otherwise playback restarts from the last visible video frame, so one must have
                // been seen.
                Assertion.assertTrue(_lastPoppedMediaInfo != null);

                // If the new mask still includes that frame's channel, playback jumps to its exact
                // position and media ID; if not, it jumps forward to the nearest position within
                // the new mask.
                if (request.channelMask().isSet(_lastPoppedMediaInfo.channel())) {
                    playRequest = PlayRequest.playRequestJumpToPosition(_lastPoppedMediaInfo.position(), _lastPoppedMediaInfo.mediaID());
                } else {
                    playRequest = PlayRequest.playRequestJumpToNearPosition(request.channelMask(), _lastPoppedMediaInfo.position(), _lastPoppedMediaInfo.dateTime(), PlayRequest.Direction.Forward);
                }
            }
        } else {
            playRequest = request;
        }

        return playRequest;
    }

    private void requestUpdateChannelMask(PlayRequest playRequest) {
        // Updates that arrive before any request are dropped.
        if (_lastRequest != null) {
            if (_lastRequest.type() == PlayRequest.Type.UpdateChannelMask) {

                // prevRequest always points at the last non-update request: after Play A, update
                // U1 gets A, and a following update U2 also gets A through U1 rather than U1
                // itself.
                playRequest.setPrevRequest(_lastRequest.prevRequest());
            } else {

                playRequest.setPrevRequest(_lastRequest);
            }

            // Records whether the user had stopped playback, which later decides in
            // translatePlayRequest between keeping playback running and jumping.
            playRequest.setArgument2(this.isStoppedByUser() ? 1 : 0);

            _lastRequest = playRequest;

            _currentState.triggerPlayRequest(playRequest);
        }
    }

    public final MediaPosition lastPoppedPosition() {
        return (_lastPoppedMediaInfo == null) ? MediaPosition.NullPosition() : _lastPoppedMediaInfo.position();
    }

    public void lock()
    {
        _lock.lock();
    }

    public void unlock()
    {
        _lock.unlock();
    }

    /**
     * Each public entry point takes the lock around one state trigger, so triggers from different
     * threads run one at a time.
     */
    public void requestPlay(PlayRequest playRequest) {
        this.lock();
        try {
            if (playRequest.type() == PlayRequest.Type.UpdateChannelMask)
                this.requestUpdateChannelMask(playRequest);
            else {
                _lastRequest = playRequest;
                _currentState.triggerPlayRequest(playRequest);
            }
        } finally {
            this.unlock();
        }
    }

    public void requestStop() {
        this.lock();
        try {
            _currentState.triggerStopRequest();
        } finally {
            this.unlock();
        }
    }

    public void connected() {
        this.lock();
        try {
            _currentState.triggerConnected();
        } finally {
            this.unlock();
        }
    }

    public void playerStopped(PauseReason reason) {
        this.lock();
        try {
            // Saved so that a later allMediaDispatched can hand the same reason to the current
            // state.
            _lastPauseReason = reason;
            _currentState.triggerPlayerStopped(reason, _lastRequest);
        } finally {
            this.unlock();
        }
    }

    public void mediaFrameReceived(MediaFrame frame, MediaPosition position, boolean visible) {
        this.lock();
        try {
            _currentState.triggerMediaFrameReceived(frame, position, visible, _lastRequest);
        } finally {
            this.unlock();
        }
    }

    public void allMediaDispatched() {
        this.lock();
        try {
            _currentState.triggerAllMediaDispatched(_lastPauseReason);
        } finally {
            this.unlock();
        }
    }

    @Override
    public void sendPlayRequest(PlayRequest request) {
        // Translation happens at send time, so an update uses the last popped frame as it stands
        // when the state decides to send.
        _context.contextPlayRequested(this.translatePlayRequest(request));
    }

    @Override
    public void sendStopRequest() {
        _context.contextStopRequested();
    }

    @Override
    public void clearMediaQueue() {
        _context.contextClearMediaQueue();
    }

    @Override
    public void clearMediaSync() {
        _context.contextClearMediaSync();
    }

    @Override
    public void firePlaybackStarted(PlayRequest request, MediaFrame frame, MediaPosition position, boolean visible) {
        _context.contextPlaybackStarted(request, frame, position, visible);
    }

    @Override
    public void firePlaybackStopped(PauseReason reason) {
        _context.contextPlaybackStopped(reason, _lastRequest);
    }

    @Override
    public void fireMediaFrameReceived(MediaFrame frame, MediaPosition position, boolean visible) {
        // Only frames of type 0 that are flagged visible update the info used for mask updates and
        // pause requests.
        if (frame.type() == MediaFrame.MediaFrameTypeVideo && visible) {
            if (_lastPoppedMediaInfo == null)
                _lastPoppedMediaInfo = new LastPoppedMediaInfo();

            _lastPoppedMediaInfo.set(frame, position);
        }

        _context.contextMediaFrameReceived(frame, position, visible);
    }

    @Override
    public void transitTo(Object key)
    {
        // Replaces the current state at once; the next trigger goes to the new state, while a
        // trigger already running finishes in the old one.
        _currentState = _stateMap.get(key);
    }
}
