/*
 * Callbacks for socket I/O events: data received with a byte count and a context object, a send
 * completing, a connection, and a disconnection with error text, with or without the channel.
 */
package kr.bratato.network;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public interface ISelectListener {
    public abstract boolean received(ByteBuffer buffer, int readBytes, Object receiverContext);
    
    public abstract boolean sent();
    
    public abstract void connected(SocketChannel channel);
    
    public abstract void disconnected(String error);
    
    public abstract void disconnected(SocketChannel channel, String error);
}
