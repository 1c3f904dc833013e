/*
 * A serializable record with public fields for channel, type, datetime, name, credentials, port
 * and address, and no logic.
 */
package kr.bratato.iMon1;

import java.io.Serializable;

public class Notification implements Serializable {
	public int channel;
	public int type;
	public String datetime;
	public String name;
	public String username;
	public String password;
	public int port;
	public String address;
	
	/**
	 * Fields keep Java defaults, 0 or null, until assigned.
	 */
	public Notification() {		
	}
}
