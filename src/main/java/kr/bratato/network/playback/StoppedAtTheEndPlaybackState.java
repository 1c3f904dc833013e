/*
 * Playback state whose play request clears sync and queued media, moves to playing, and sends a
 * stop and then the play request. A stop request or an all-media-dispatched event moves to the
 * user-stopped state, notifies listeners and sends a stop. Frames that still arrive are passed to
 * listeners.
 */
package kr.bratato.network.playback;

import kr.bratato.media.MediaFrame;
import kr.bratato.media.MediaPosition;

class StoppedAtTheEndPlaybackState extends PlaybackState
{
    protected StoppedAtTheEndPlaybackState(IPlaybackStateContext context)
    {
        super(context);
    }

    @Override
    protected void triggerPlayRequest(PlayRequest request)
    {
        // Play
        _context.clearMediaSync();
        // Cleared before the transition so that no leftover sync data or queued frames carry over
        // into the play request sent below.
        _context.clearMediaQueue();

        _context.transitTo(PlaybackStateMachine.PlaybackStateKey.PlayingPlaybackState);

        // The stop goes out before the play request, so the previous stream is ended before the
        // new one is requested.
        _context.sendStopRequest();
        _context.sendPlayRequest(request);
    }

    @Override
    protected void triggerStopRequest()
    {
        _context.clearMediaSync();
        _context.clearMediaQueue();
		_context.firePlaybackStopped(PauseReason.UserRequest);
		_context.transitTo(PlaybackStateMachine.PlaybackStateKey.StoppedByUserPlaybackState);

		_context.sendStopRequest();
    }

	@Override
	protected void triggerAllMediaDispatched(PauseReason pauseReason)
	{
		// Unlike triggerStopRequest, sync and queue are kept, and the caller's pause reason is
		// reported instead of UserRequest.
		_context.transitTo(PlaybackStateMachine.PlaybackStateKey.StoppedByUserPlaybackState);
		_context.firePlaybackStopped(pauseReason);
		_context.sendStopRequest();
	}

	@Override
	protected void triggerMediaFrameReceived(MediaFrame mediaFrame, MediaPosition currentPosition, boolean visible, PlayRequest lastPlayRequest)
	{
		// lastPlayRequest is ignored; each frame is forwarded as it is.
		_context.fireMediaFrameReceived(mediaFrame, currentPosition, visible);
	}
}
