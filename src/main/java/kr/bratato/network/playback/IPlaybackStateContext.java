/*
 * Services a playback state calls on its owner: switching states, sending play and stop requests,
 * firing playback events and clearing queued media or sync.
 */
package kr.bratato.network.playback;

import kr.bratato.media.MediaFrame;
import kr.bratato.media.MediaPosition;

public interface IPlaybackStateContext {
	public void transitTo(Object next);
	public void sendPlayRequest(PlayRequest request);
	public void sendStopRequest();
	public void firePlaybackStarted(PlayRequest request, MediaFrame frame, MediaPosition position, boolean visible);
	public void fireMediaFrameReceived(MediaFrame frame, MediaPosition position, boolean visible);
	public void firePlaybackStopped(PauseReason reason);
	public void clearMediaQueue();
	public void clearMediaSync();
}
