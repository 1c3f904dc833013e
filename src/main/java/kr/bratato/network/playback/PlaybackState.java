/*
 * Base for the states of the playback state machine: every state holds the context it reports to.
 * Connect and disconnect events by default switch to the initial or disconnected state through
 * that context, and the remaining triggers do nothing unless a subclass overrides them.
 */
package kr.bratato.network.playback;

import kr.bratato.media.MediaFrame;
import kr.bratato.media.MediaPosition;

public class PlaybackState {
    protected IPlaybackStateContext _context;

    protected PlaybackState(IPlaybackStateContext context) {
        _context = context;
    }

    protected void triggerConnected() {
        _context.transitTo(PlaybackStateMachine.PlaybackStateKey.InitialPlaybackState);
    }

    protected void triggerDisconnected() {
        _context.transitTo(PlaybackStateMachine.PlaybackStateKey.DisconnectedPlaybackState);
    }

    protected void triggerPlayRequest(PlayRequest request) {
    }

    protected void triggerStopRequest() {
    }

    protected void triggerPlayerStopped(PauseReason pauseReason, PlayRequest lastRequest) {
    }

    protected void triggerMediaFrameReceived(MediaFrame frame, MediaPosition position, boolean visible, PlayRequest currentRequest) {
    }

    protected void triggerAllMediaDispatched(PauseReason lastPauseReason) {
    }
}
