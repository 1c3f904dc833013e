/*
 * Packs a NetworkService.Type and an identifier for a socket channel into the data Bundle of an
 * Android Message, and reads the type back out. Both message overloads go through
 * makeSocketChannelData, and serviceType reverses the type part.
 */
package kr.bratato.iMon1.networkservice;

import android.os.Bundle;
import android.os.Message;

import java.nio.channels.SocketChannel;

import kr.bratato.iMon1.networkservice.NetworkService.Type;

public class MessageUtility
{
	// 
	// private methods
	// 
	private static Bundle makeSocketChannelData(Type type, SocketChannel socketChannel)
	{
		Bundle data = new Bundle();
		
		data.putInt("MessageType", type.ordinal());
		if(socketChannel != null) {
			data.putString("SocketChannel", String.valueOf(System.identityHashCode(socketChannel)));
		} else {
			data.putString("SocketChannel", "null");
		}
		
		return data;
	}
	
	// 
	// public methods
	// 
	public static Message message(Type type)
	{
		return MessageUtility.message(type, null);
	}
	
	public static Message message(Type type, SocketChannel socketChannel)
	{
		Message result = Message.obtain();
		
		result.setData(MessageUtility.makeSocketChannelData(type, socketChannel));
		
		return result;
	}

	/**
	 * An ordinal that matches none of the listed branches returns Unknown, and so does Unknown's
	 * own ordinal. A Bundle without "MessageType" reads as 0, which is Live's ordinal.
	 */
	public static Type serviceType(Message msg)
	{
		Bundle data = msg.getData();
		int type = data.getInt("MessageType");
		if(type == Type.Live.ordinal()) return Type.Live;
		else if(type == Type.Playback.ordinal()) return Type.Playback;
		else if(type == Type.Setup.ordinal()) return Type.Setup;
		return Type.Unknown;
	}
}
