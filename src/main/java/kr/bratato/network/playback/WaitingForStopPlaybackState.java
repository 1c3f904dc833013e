/*
 * While in this state, a play request moves to waiting for the next response without sending
 * anything, and repeated stops are ignored. When the player stops, the queue is cleared, the state
 * moves to stopped by user, and the given reason is reported.
 */
package kr.bratato.network.playback;

class WaitingForStopPlaybackState extends PlaybackState
{
    protected WaitingForStopPlaybackState(IPlaybackStateContext context)
    {
        super(context);
    }

    @Override
    protected void triggerPlayRequest(PlayRequest request)
    {
        _context.transitTo(PlaybackStateMachine.PlaybackStateKey.WaitingForNextResponsePlaybackState);
    }

    @Override
    protected void triggerStopRequest()
    {
    }

    @Override
    protected void triggerPlayerStopped(PauseReason pauseReason, PlayRequest lastPlayRequest)
    {
        _context.clearMediaQueue();
        _context.transitTo(PlaybackStateMachine.PlaybackStateKey.StoppedByUserPlaybackState);
        _context.firePlaybackStopped(pauseReason);
    }
}
