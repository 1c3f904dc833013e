/*
 * A plain holder pairing a socket channel with one of the three request type codes, an ops value
 * and an address. The constructor copies each argument into the public field of the same name.
 */
package kr.bratato.network;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class ChangeRequest {
	public static final int REGISTER = 1; // # Register
	public static final int CHANGEOPS = 2; // # ReadyEvent Change
	public static final int DISCONNECT = 3; // # close socketChannel

	public SocketChannel socketChannel;
	public int type;
	public int ops; 
	public InetSocketAddress address;

	public ChangeRequest(SocketChannel socketChannel, int type, int ops,	InetSocketAddress address) {
		this.socketChannel = socketChannel;
		this.type = type;
		this.ops = ops;
		this.address = address;
	}
}
