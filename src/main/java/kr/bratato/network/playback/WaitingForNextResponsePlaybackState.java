/*
 * While in this state, play requests are ignored and a stop request moves to waiting for stop.
 * When the player stops, the queue is cleared and the last play request is sent again.
 */
package kr.bratato.network.playback;

class WaitingForNextResponsePlaybackState extends PlaybackState
{
    protected WaitingForNextResponsePlaybackState(IPlaybackStateContext context)
    {
        super(context);
    }

    @Override
    protected void triggerPlayRequest(PlayRequest request)
    {
    }

    @Override
    protected void triggerStopRequest()
    {
        _context.transitTo(PlaybackStateMachine.PlaybackStateKey.WaitingForStopPlaybackState);
    }

    @Override
    protected void triggerPlayerStopped(PauseReason pauseReason, PlayRequest lastPlayRequest)
    {
        _context.clearMediaQueue();
        _context.transitTo(PlaybackStateMachine.PlaybackStateKey.PlayingPlaybackState);
        // The request resent is the one the caller passes in, not the ignored one.
        _context.sendPlayRequest(lastPlayRequest);
    }
}
