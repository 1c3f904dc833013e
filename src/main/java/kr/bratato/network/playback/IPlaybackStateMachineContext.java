/*
 * Callbacks the playback state machine raises to its owner for requests, playback events and
 * clearing media; the stop event also carries the play request.
 */
package kr.bratato.network.playback;

import kr.bratato.media.MediaFrame;
import kr.bratato.media.MediaPosition;

public interface IPlaybackStateMachineContext {
	public void contextPlayRequested(PlayRequest request); 
	public void contextStopRequested();
	public void contextPlaybackStarted(PlayRequest request, MediaFrame frame, MediaPosition position, boolean visible);
	public void contextMediaFrameReceived(MediaFrame frame, MediaPosition position, boolean visible);
	public void contextPlaybackStopped(PauseReason reason, PlayRequest request);
	public void contextClearMediaQueue();
	public void contextClearMediaSync();
}
