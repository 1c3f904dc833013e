/*
 * Drives a PlaybackStateMachine with empty callbacks into a state where requestPlay throws. A
 * second thread then calls requestStop, which must return: a throwing call must not leave the
 * machine's lock held.
 */
package kr.bratato.network.playback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import kr.bratato.base.BitMask32;
import kr.bratato.base.Interval;
import kr.bratato.media.MediaFrame;
import kr.bratato.media.MediaPosition;

import org.junit.Test;

public class PlaybackStateMachineTest {

	/** A trigger that throws leaves the machine usable from another thread. */
	@Test
	public void throwingTriggerReleasesTheLock() throws Exception {
		final PlaybackStateMachine machine = new PlaybackStateMachine(new IPlaybackStateMachineContext() {
			public void contextPlayRequested(PlayRequest request) {}
			public void contextStopRequested() {}
			public void contextPlaybackStarted(PlayRequest request, MediaFrame frame, MediaPosition position, boolean visible) {}
			public void contextMediaFrameReceived(MediaFrame frame, MediaPosition position, boolean visible) {}
			public void contextPlaybackStopped(PauseReason reason, PlayRequest request) {}
			public void contextClearMediaQueue() {}
			public void contextClearMediaSync() {}
		});
		// connected() comes first, then the play request.
		machine.connected();
		machine.requestPlay(PlayRequest.playRequestPlay(BitMask32.full(), Interval.wholeInterval(), PlayRequest.Direction.Forward, 1, false));
		// Nothing recorded: the recorder ends the play before any frame, then the user picks other cameras.
		machine.playerStopped(PauseReason.NotFound);
		try {
			// Any RuntimeException passes here; only the lock afterwards is checked.
			machine.requestPlay(PlayRequest.playRequestUpdateChannelMask(new BitMask32(1), true));
			fail("no frame to jump back to");
		} catch (RuntimeException expected) {
		}
		Thread other = new Thread(new Runnable() {
			public void run() {
				machine.requestStop();
			}
		});
		// Daemon, so a blocked thread cannot keep the test JVM running.
		other.setDaemon(true);
		other.start();
		other.join(2000);
		// Still alive after the 2000 ms join means requestStop is waiting for the lock.
		assertFalse("requestStop blocks on the lock", other.isAlive());
	}
}
