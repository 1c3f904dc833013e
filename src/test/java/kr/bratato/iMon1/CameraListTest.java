/*
 * Checks that a failed title update, on an index with no camera, still leaves the list readable
 * from another thread.
 */
package kr.bratato.iMon1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kr.bratato.network.CameraInfoList;
import kr.bratato.network.INetworkItem;

import org.junit.Test;

public class CameraListTest {

	@Test
	public void anUnknownCameraLeavesTheListUsableFromOtherThreads() throws Exception {
		CameraInfoList.CameraInfo entrance = new CameraInfoList().new CameraInfo();
		entrance.title = "Entrance";
		entrance.covertLevel = CameraInfoList.CameraCovertLevel.CameraCovertLevelNone;
		CameraList list = new CameraList();
		list.set(List.<INetworkItem>of(entrance));
		try {
			list.updateTitle(7, "Gate");
			fail();
		} catch (NullPointerException e) {
		}
		// title(0) runs on a daemon thread and get waits at most 5 s, so a read that blocks fails
		// with a time-out instead of hanging the run.
		FutureTask<String> title = new FutureTask<String>(() -> list.title(0));
		Thread reader = new Thread(title);
		reader.setDaemon(true);
		reader.start();
		assertEquals("Entrance", title.get(5, TimeUnit.SECONDS));
	}
}
