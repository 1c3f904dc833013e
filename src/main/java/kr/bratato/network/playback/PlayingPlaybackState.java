/*
 * The playing state of the outer machine is itself a two-state machine: it waits for the first
 * video frame after a request and then counts as playing. It passes each outer trigger to both
 * levels: the outer context switches the top-level state, and the inner current state reacts.
 * Inner states see this object as their context, so their transitTo changes the inner state and
 * their fire calls go through here to the outer machine; the send and clear methods are empty
 * here.
 */
package kr.bratato.network.playback;

import java.util.EnumMap;

import kr.bratato.media.MediaFrame;
import kr.bratato.media.MediaPosition;

class PlayingPlaybackState extends PlaybackState implements IPlaybackStateContext {
    private EnumMap<StateKey, PlaybackState> _stateMap = new EnumMap<StateKey, PlaybackState>(StateKey.class);

    protected enum StateKey {
        Playing,
        WaitingForMediaFrame,
    }

    /**
     * Every trigger that moves the outer machine away from this state also leaves the inner state
     * at WaitingForMediaFrame, so each new visit starts by waiting for a video frame.
     */
    private PlaybackState _currentState;

    private class WaitingForMediaFrameState extends PlaybackState {
        protected WaitingForMediaFrameState(IPlaybackStateContext context) {
            super(context);
        }

        @Override
        protected void triggerConnected() {
        }

        @Override
        protected void triggerDisconnected() {
        }

        @Override
        protected void triggerPlayRequest(PlayRequest request) {
        }

        @Override
        protected void triggerStopRequest() {
        }

        @Override
        protected void triggerMediaFrameReceived(MediaFrame frame, MediaPosition position, boolean visible, PlayRequest currentRequest) {
            // Only a video frame ends the wait; the first one switches to Playing and reports
            // playback as started with the current request.
            if (frame.type() == MediaFrame.MediaFrameTypeVideo) {
                _context.transitTo(StateKey.Playing);
                _context.firePlaybackStarted(currentRequest, frame, position, visible);
            }
        }

        @Override
        protected void triggerPlayerStopped(PauseReason pauseReason, PlayRequest lastRequest) {
            // A stop before any video frame arrived goes through the enclosing state's
            // firePlaybackStopped, which switches the outer machine to StoppedByUserPlaybackState
            // and notifies.
            _context.firePlaybackStopped(pauseReason);
        }
    }

    private class PlayingState extends PlaybackState {
        protected PlayingState(IPlaybackStateContext context) {
            super(context);
        }

        @Override
        protected void triggerConnected() {
            // Every trigger except frames returns to waiting, and PlayingState itself reports
            // nothing.
            _context.transitTo(StateKey.WaitingForMediaFrame);
        }

        @Override
        protected void triggerDisconnected() {
            _context.transitTo(StateKey.WaitingForMediaFrame);
        }

        @Override
        protected void triggerPlayRequest(PlayRequest currentRequest) {
            _context.transitTo(StateKey.WaitingForMediaFrame);
        }

        @Override
        protected void triggerStopRequest() {
            _context.transitTo(StateKey.WaitingForMediaFrame);
        }

        @Override
        protected void triggerPlayerStopped(PauseReason pauseReason, PlayRequest lastRequest) {
            _context.transitTo(StateKey.WaitingForMediaFrame);
        }

        @Override
        protected void triggerMediaFrameReceived(MediaFrame frame, MediaPosition position, boolean visible, PlayRequest currentRequest) {
        }
    }

    protected PlayingPlaybackState(IPlaybackStateContext context) {
        super(context);

        _stateMap.put(StateKey.WaitingForMediaFrame, new WaitingForMediaFrameState(this));
        _stateMap.put(StateKey.Playing, new PlayingState(this));

        _currentState = _stateMap.get(StateKey.WaitingForMediaFrame);
    }

    @Override
    protected void triggerConnected() {
        super.triggerConnected();
        _currentState.triggerConnected();
    }

    @Override
    protected void triggerDisconnected() {
        super.triggerDisconnected();
        _currentState.triggerDisconnected();
    }

    @Override
    protected void triggerPlayRequest(PlayRequest currentRequest) {
        // The outer machine switches first, then the inner state resets; the sync is cleared and a
        // stop request carrying the last popped position is sent, not the new play request.
        _context.transitTo(PlaybackStateMachine.PlaybackStateKey.WaitingForNextResponsePlaybackState);

        _currentState.triggerPlayRequest(currentRequest);

        _context.clearMediaSync();

        _context.sendStopRequest();
    }

    @Override
    protected void triggerStopRequest() {
        _context.transitTo(PlaybackStateMachine.PlaybackStateKey.WaitingForStopPlaybackState);

        _currentState.triggerStopRequest();

        _context.clearMediaSync();

        _context.sendStopRequest();
    }

    @Override
    protected void triggerPlayerStopped(PauseReason pauseReason, PlayRequest lastRequest) {
        // The outer state is first set to StoppedAtTheEndPlaybackState. From Playing the inner
        // state just resets and nothing is fired; from WaitingForMediaFrame the inner state calls
        // firePlaybackStopped below, which overrides the outer state with
        // StoppedByUserPlaybackState and notifies.
        _context.transitTo(PlaybackStateMachine.PlaybackStateKey.StoppedAtTheEndPlaybackState);

        _currentState.triggerPlayerStopped(pauseReason, lastRequest);
    }

    @Override
    protected void triggerMediaFrameReceived(MediaFrame frame, MediaPosition position, boolean visible, PlayRequest currentRequest) {
        // The inner state runs first, so for the first video frame playback-started is reported
        // before the frame itself is passed on.
        _currentState.triggerMediaFrameReceived(frame, position, visible, currentRequest);

        _context.fireMediaFrameReceived(frame, position, visible);
    }


    @Override
    public void sendPlayRequest(PlayRequest request) {
    }

    @Override
    public void sendStopRequest() {
    }

    @Override
    public void clearMediaQueue() {
    }

    @Override
    public void clearMediaSync() {
    }

    @Override
    public void firePlaybackStarted(PlayRequest request, MediaFrame frame, MediaPosition position, boolean visible) {
        _context.firePlaybackStarted(request, frame, position, visible);
    }

    @Override
    public void firePlaybackStopped(PauseReason reason) {
        // Called only from WaitingForMediaFrameState; the outer state is switched before the outer
        // context is told.
        _context.transitTo(PlaybackStateMachine.PlaybackStateKey.StoppedByUserPlaybackState);

        _context.firePlaybackStopped(reason);
    }

    @Override
    public void fireMediaFrameReceived(MediaFrame frame, MediaPosition position, boolean visible) {
    }

    @Override
    public void transitTo(Object key) {
        _currentState = _stateMap.get(key);
    }
}
