/*
 * Playback state for a lost connection that ignores further disconnect triggers; every other
 * trigger uses the PlaybackState behavior.
 */
package kr.bratato.network.playback;

class DisconnectedPlaybackState extends PlaybackState
{
	// 생성자/////////////////////////////////////////////////////////////
	protected DisconnectedPlaybackState(IPlaybackStateContext context) {
		super(context);
	}
	
	// public override methods////////////////////////////////////////////////////////
	@Override
	protected void triggerDisconnected() {
		// override base behavior.
	}	
}
