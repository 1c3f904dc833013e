/*
 * Looks up a device's registered IP address from a DDNS server on TCP port 7026. query opens a
 * blocking channel, connects and sends a plain-text BMSP request built in a shared 4 KB buffer.
 * receiveQueryReply then switches the channel to non-blocking, collects the reply and returns the
 * value of its first "IP:" line, or an empty string if there is none. The finally block closes the
 * channel on every path.
 */
package kr.bratato.network;

import android.os.SystemClock;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Scanner;

import kr.bratato.iMon1.networkservice.CommonService;

// DDNS client
public class SamsungIPolisClient {

	final private static int DDNS_STATUS_BMSP_OK = 200;
	final private static int DDNS_STATUS_BMSP_NoIDExist = 400;

	private ByteBuffer _writeBuffer = ByteBuffer.allocate(1024 * 4);
	
	private int parseStatus(String status) {
		Scanner scanner = new Scanner(status);
		return scanner.nextInt();
	}
	
	// DIRGETSVRINFO BMSP/0.3
	// ID:1001
	// \r\n
	// \r\n
	private void sendQueryRequest(SocketChannel socketChannel, String deviceID) throws IOException {
		
		final String requestVersion 	= "DIRGETSVRINFO BMSP/0.3\r\n";
		final String deviceIDStr 		= "ID:" + deviceID +"\r\n";
		// The ID line already ends in CRLF, so this adds the blank lines that end the request.
		final String requestEnd 		= "\r\n\r\n";

		((Buffer) _writeBuffer).clear();
		byte[] data = new byte[requestVersion.getBytes("UTF-8").length];
		System.arraycopy(requestVersion.getBytes("UTF-8"), 0, data, 0, requestVersion.length());
		_writeBuffer.put(data, 0, data.length);
		
		data = new byte[deviceIDStr.getBytes("UTF-8").length];
		System.arraycopy(deviceIDStr.getBytes("UTF-8"), 0, data, 0, data.length);
		_writeBuffer.put(data, 0, data.length);
		
		data = new byte[requestEnd.getBytes("UTF-8").length];
		System.arraycopy(requestEnd.getBytes("UTF-8"), 0, data, 0, requestEnd.length());
		_writeBuffer.put(data, 0, data.length);
		
		((Buffer) _writeBuffer).limit(_writeBuffer.position());
		((Buffer) _writeBuffer).position(0);
		
		// The limit and position set just above make this write send exactly the request bytes.
		socketChannel.write(_writeBuffer);
	}
	
	/* 
	BMSP/0.3 200 OK
	Seq:1001
	State:REGISTERED
	IP:203.0.113.22
	PORT:18887
	Host:samsungipolis.com
	Host_IP:203.0.113.222
	*/
	
	private String receiveQueryReply(SocketChannel socketChannel) throws IOException {

		final int kMaxTimeout = 1000 * 30;
		
		ByteBuffer readBuffer = ByteBuffer.allocate(1024 * 4);
		socketChannel.configureBlocking(false);
		
		String queryReply = new String("");
		String recvString = "";
		long startTime = SystemClock.uptimeMillis();
		
        // Polls without waiting for up to 30 seconds of uptime; a read that returns 0 or -1 before
        // any data arrives keeps the loop polling until the timeout.
        while (SystemClock.uptimeMillis() - startTime <= kMaxTimeout)
        {   	 
        	int bytes = socketChannel.read(readBuffer);
        	
        	if (bytes > 0)
        	{
        		// Each chunk is copied with one extra trailing zero byte, which becomes part of
        		// the appended text.
        		readBuffer.put((byte)0);
        		
        		((Buffer) readBuffer).position(0);
        		
        		byte[] data = new byte[bytes + 1];
        		readBuffer.get(data);
        		
        		recvString = new String(data);
        		
        		queryReply = queryReply + recvString;
            }
        
        	// Stops at the first poll that returns no bytes once any data has arrived, and treats
        	// the reply as complete.
        	if (bytes <= 0 && queryReply.length() > 0)
        		break;
        	
        	((Buffer) readBuffer).clear();     
        }
        
        String answer = null;
        
        int ipStartIndex = queryReply.indexOf("IP:");
        
        if (ipStartIndex != -1)
        {
            int start = queryReply.indexOf(":", ipStartIndex) + 1;
            int end = queryReply.indexOf("\r\n", ipStartIndex);
            answer = new String(queryReply.substring(start, end));
        }
        else
            answer = new String("");
        
		return answer;
	}

	
	// send request & receive reply
	public String query(String deviceID) throws IOException {
		
		SocketChannel socketChannel = SocketChannel.open();
		try {
			socketChannel.configureBlocking(true);
			InetSocketAddress ddnsServer = CommonService.createInetSocketAddress("samsungipolis.com", 7026);
			if (ddnsServer == null) {
				throw new UnknownHostException("samsungipolis.com");
			}

			String queryReply = "";
			
			// try connect to samsungipolis.com
			if (socketChannel.connect(ddnsServer)) {

				sendQueryRequest(socketChannel, deviceID);

				queryReply = receiveQueryReply(socketChannel);
			}
			
			return queryReply;
		} finally {
			socketChannel.close();
		}
	}
}
