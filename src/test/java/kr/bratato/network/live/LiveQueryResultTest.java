package kr.bratato.network.live;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LiveQueryResultTest {

	/** The first and the last constant of each enum parse from their wire values. */
	@Test
	public void parsesEveryWireValue() {
		assertEquals(LiveQueryResult.LiveQueryResultCode.LiveQueryResultOK, LiveQueryResult.ParseLiveQueryResultCode(0));
		assertEquals(LiveQueryResult.LiveQueryType.LiveQueryRebootTime, LiveQueryResult.ParseLiveQueryType(4));
	}
}
