/*
 * Callbacks NetworkClient makes on login success and on every disconnection, with a reason and
 * optional error text.
 */
package kr.bratato.network;

import kr.bratato.network.NetworkClient.DisconnectionReason;

public interface NetworkClientListener {
	public void networkClientLoginSucceed(NetworkClient client);
	public void disconnectedByReason(NetworkClient networkClient, DisconnectionReason reason, String exception);
}
