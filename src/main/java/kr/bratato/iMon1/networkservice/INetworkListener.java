/*
 * Callback receiving each Message a service forwards to listeners.
 */
package kr.bratato.iMon1.networkservice;

import android.os.Message;

public interface INetworkListener
{
	public void onReceiveMessage(Message msg);
}
