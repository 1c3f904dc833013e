/*
 * In this state a play request moves to playing and sends the request, while a repeated stop only
 * reports UserRequest again and sends nothing.
 */
package kr.bratato.network.playback;

class StoppedByUserPlaybackState extends PlaybackState
{
    protected StoppedByUserPlaybackState(IPlaybackStateContext context)
    {
        super(context);
    }

    @Override
    protected void triggerPlayRequest(PlayRequest request)
    {
    	_context.transitTo(PlaybackStateMachine.PlaybackStateKey.PlayingPlaybackState);
    	_context.sendPlayRequest(request);
    }

    @Override
    protected void triggerStopRequest()
    {
    	_context.firePlaybackStopped(PauseReason.UserRequest);
    }
}
