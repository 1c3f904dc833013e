/*
 * Checks that wire values 5 and 6 parse to the recent-event-query and device-list command types.
 */
package kr.bratato.network.live;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IPushNotifyCommandTest {

	@Test
	public void parsesTheLastCommands() {
		assertEquals(IPushNotifyCommand.PushNotifyCommandType.COMMAND_ID_PUSH_RECENT_EVENT_QUERY, IPushNotifyCommand.ParsePushNotifyCommandType((short) 5));
		assertEquals(IPushNotifyCommand.PushNotifyCommandType.COMMAND_ID_PUSH_DEVICE_LIST, IPushNotifyCommand.ParsePushNotifyCommandType((short) 6));
	}
}
