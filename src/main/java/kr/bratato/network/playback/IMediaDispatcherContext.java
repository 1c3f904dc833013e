/*
 * Callback target for dispatched media frames, with position and visibility, and for end of
 * dispatch.
 */
package kr.bratato.network.playback;

import kr.bratato.media.MediaFrame;
import kr.bratato.media.MediaPosition;

interface IMediaDispatcherContext {
	public void dispatchMedia(MediaFrame frame, MediaPosition mediaPosition, boolean visible);
	public void allMediaDispatched();
}
