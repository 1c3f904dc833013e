/*
 * Supplies the fixed display names of the three connection modes.
 */
package kr.bratato.iMon1;

public class ConnectModeString {
	private final static String[] CONNECT_MODE = new String[] { "Live", "Playback", "Setup" };
	public static String[] getConnectModeString() {
		return CONNECT_MODE;
	}
}
