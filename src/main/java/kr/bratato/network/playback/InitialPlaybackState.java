/*
 * Starting playback state. A play request moves to the playing state key before the request is
 * sent through the context; other triggers use PlaybackState's behavior.
 */
package kr.bratato.network.playback;

class InitialPlaybackState extends PlaybackState
{
	// 생성자/////////////////////////////////////////////////////////////
	protected InitialPlaybackState(IPlaybackStateContext context) {
		super(context);
	}

	// public override methods////////////////////////////////////////////////////////
	@Override
	protected void triggerPlayRequest(PlayRequest request) {
		_context.transitTo(PlaybackStateMachine.PlaybackStateKey.PlayingPlaybackState);
		_context.sendPlayRequest(request);
	}	
}
