/*
 * Runs the client side of a connect-and-login handshake, driven by SelectDispatcher callbacks.
 * connectToHost asks the dispatcher to connect, and connected() sends a sync packet. Each sent()
 * callback moves a "...Sent" status to its "WaitingFor..." status, while received() rebuilds whole
 * packets and feeds them to packetReceived. packetReceived checks the server's sync reply, sends
 * an MD5 login request, and then handles the login response. Every status change is mirrored to
 * the dispatcher through changeLoginStatus, and every failure is reported through
 * listener.disconnectedByReason, so a listener must be set before connecting.
 */
package kr.bratato.network;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kr.bratato.base.Assertion;
import kr.bratato.network.LoginResponse.LoginResponseCode;
import kr.bratato.network.ProfileListSyncOption.ProfileType;
import kr.bratato.network.live.NewSystemAlarmSyncOption;

public class NetworkClient implements ISelectListener {
	
	public static enum DisconnectionReason {
		DisconnectedByUserRequest,
		DisconnectedByChannelFull,
		DisconnectedByInvalidProtocol,
		DisconnectedByUnknownUserName,
		DisconnectedByPasswordMismatch,
		DisconnectedByPermissionDenied,
		DisconnectedByUnknownLoginFailReason,
		DisconnectedByPeer,
		DisconnectedBySocketError,
		DisconnectedByUnknownHost,
		DisconnectedByUnknown;
		
		/**
		 * Compares the ordinal against each constant in turn. Any value outside 0–9, such as -1 or
		 * 42, falls through to DisconnectedByUnknown.
		 */
		public static DisconnectionReason parseDisconnectionReason(int ordinal) {
			if(ordinal == DisconnectedByUserRequest.ordinal()) {
				return DisconnectedByUserRequest;
			} else if (ordinal == DisconnectedByChannelFull.ordinal()) {
				return DisconnectedByChannelFull;
			} else if (ordinal == DisconnectedByInvalidProtocol.ordinal()) {
				return DisconnectedByInvalidProtocol;	
			} else if (ordinal == DisconnectedByUnknownUserName.ordinal()) {
				return DisconnectedByUnknownUserName;
			} else if(ordinal == DisconnectedByPasswordMismatch.ordinal()) {
				return DisconnectedByPasswordMismatch;
			} else if(ordinal == DisconnectedByPermissionDenied.ordinal()) {
				return DisconnectedByPermissionDenied;
			} else if (ordinal == DisconnectedByUnknownLoginFailReason.ordinal()) {
				return DisconnectedByUnknownLoginFailReason;
			} else if (ordinal == DisconnectedByPeer.ordinal()) {
				return DisconnectedByPeer;
			} else if (ordinal == DisconnectedBySocketError.ordinal()) {
				return DisconnectedBySocketError;
			} else if (ordinal == DisconnectedByUnknownHost.ordinal()) {
				return DisconnectedByUnknownHost;
			} else {
				return DisconnectedByUnknown;
			}
		}
	}
	
	/**
	 * packetSent turns SyncSent into WaitingForSync and LoginSent into WaitingForLoginResponse.
	 * Only protocolMismatched sets Failed, and both switches send Failed to their default branch.
	 */
	public enum LoginStatus {
		LoginStatusSyncSent,
		LoginStatusWaitingForSync,
		LoginStatusLoginSent,
		LoginStatusWaitingForLoginResponse,
		LoginStatusCompleted,
		LoginStatusFailed,		
	}
	
	public SocketChannel connectedSocketChannel;
	/**
	 * Filled from the server's sync reply by analyzeSyncPacket, and later supplies the login
	 * encryption key and systemInfo().
	 */
	protected SyncInfo peerInfo = new SyncInfo();
	
	private LoginStatus loginStatus;
	private String userName;
	private String password;
	
	/**
	 * True while the header bytes of the current packet are being gathered. It is reset on each
	 * connectToHost call and after each complete packet.
	 */
	private boolean receivingHeader;
	/**
	 * Pooled packet that collects incoming bytes until a full packet has arrived. clearInputPacket
	 * releases it and takes a new one.
	 */
	private Packet	inputPacket;
	
	/**
	 * When true, alive messages get a reply. Every disconnect path sets it back to true.
	 */
	private boolean keepAlive = true;
	public NetworkClientListener listener;
	
	public static int MD5_DIGEST_LENGTH = 16;
	
	private SelectDispatcher selectDispatcher;
	
	/**
	 * loginStatus stays null until connected() runs, so data must not reach packetReceived or
	 * packetSent before that, because a switch on a null enum throws NullPointerException.
	 */
	public NetworkClient(SelectDispatcher selectDispatcher) {		
		this.selectDispatcher = selectDispatcher;		
		this.clearInputPacket();
	}
	
	/**
	 * Subclass hook that runs before the listener hears of success and before the status becomes
	 * Completed.
	 */
	protected void loginSucceed() {
		
	}
	
	/**
	 * Returns the current packet to PacketPool before taking a fresh one, so only one pooled
	 * packet is held for input at a time.
	 */
	private void clearInputPacket() {
		if(inputPacket != null) {
			PacketPool.release(inputPacket);
		}
		this.inputPacket = PacketPool.consume();
		Assertion.assertTrue(inputPacket != null);
	}
	
	public SystemInfoSyncOption systemInfo() {
		return (SystemInfoSyncOption)this.peerInfo.syncOptionByType(SyncOptionType.SyncOptionTypeSystemInfo);
	}
	
	public void cleanup() {
		if(inputPacket != null) {
			PacketPool.release(inputPacket);
		}
	}

	/**
	 * Keeps the credentials for the later login request. If an open channel already exists, it is
	 * closed first and reported as DisconnectedByUserRequest. If connect throws, the socket error
	 * is reported and null is returned.
	 */
	public SocketChannel connectToHost(InetSocketAddress address, String userName, String password) {
				
		Assertion.assertTrue(address != null);
		this.userName = userName;
		this.password = password;

		this.receivingHeader = true;		
		
		if(connectedSocketChannel != null && connectedSocketChannel.isOpen()) {
			disconnectWithReason(DisconnectionReason.DisconnectedByUserRequest);
		}
		
		try {
			connectedSocketChannel = selectDispatcher.connect(address, this);
		} catch (IOException e) {
			e.printStackTrace();
			connectedSocketChannel = null;
			listener.disconnectedByReason(this, DisconnectionReason.DisconnectedBySocketError, e.getMessage());
		}
				
		return connectedSocketChannel;
	}
	
	public SocketChannel getSocketChannel() {
		return this.connectedSocketChannel;
	}
	
	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}
	
	public void setListener(NetworkClientListener l) {
		listener = l;
	}
	
	public void protocolMismatched() {
		loginStatus = LoginStatus.LoginStatusFailed;
		selectDispatcher.changeLoginStatus(connectedSocketChannel, loginStatus);
		disconnectWithReason(DisconnectionReason.DisconnectedByInvalidProtocol);
	}
	
	/**
	 * Returns true only when the protocol is compatible and a profile-list option is present that
	 * supports supportingProfile().
	 */
	public boolean analyzeSyncPacket(Packet receivePacket) {
		boolean result = false;
		
		peerInfo.initWithSyncPacket(receivePacket);
		if(peerInfo.isCompatibleProtocol()) {
			 ProfileListSyncOption profiles = (ProfileListSyncOption)peerInfo.syncOptionByType(SyncOptionType.SyncOptionTypeProfileList);
			 if(profiles != null && profiles.supportsProfile(this.supportingProfile())) {
				 result = true;
			 }
		}
		return result;
	}
	
	/**
	 * Answers with a new alive packet that has no payload written.
	 */
	public void handleAliveMessage(Packet packet) {
		Packet alive = new Packet(NetworkMessageType.MessageTypeAlive.msgType());
		alive.pack();
		sendPacket(alive);
	}

	/**
	 * Returns false once the connection has been torn down, which stops the reassembly loop in
	 * received().
	 */
	public boolean packetReceived(Object attachment) {
		switch (loginStatus) {
		case LoginStatusSyncSent:
		case LoginStatusWaitingForSync: {
			if(inputPacket.messageType() != NetworkMessageType.MessageTypeSync.msgType()) {
				if(inputPacket.messageType() == NetworkMessageType.MessageTypeChannelFull.msgType()) {
					disconnectWithReason(DisconnectionReason.DisconnectedByChannelFull);
				} else {
					protocolMismatched();
				}
				return false;
			} else if(!analyzeSyncPacket(inputPacket)) {
				protocolMismatched();
				return false;
			}
			
			// The status is set to LoginSent before sending, so the send-complete callback moves
			// it to WaitingForLoginResponse. A sync reply is accepted in both SyncSent and
			// WaitingForSync.
			loginStatus = LoginStatus.LoginStatusLoginSent;
			selectDispatcher.changeLoginStatus(connectedSocketChannel, loginStatus);			
			sendLoginRequestPacket((int)peerInfo.encryptionKey());
		} break;
			
		case LoginStatusWaitingForLoginResponse: {
			if(inputPacket.messageType() != NetworkMessageType.MessageTypeLoginResponse.msgType()) {
				protocolMismatched();
				return false;
			} else {
				LoginResponse response = new LoginResponse();
				response.initWithPacket(inputPacket);
				// Any code other than success, including out-of-range codes, disconnects with a
				// reason taken from ConvertLoginFailResponseToDisconnectionReason.
				if(response.responseCode == LoginResponseCode.LoginResponseCodeSucceed) {
					loginSucceed();
					listener.networkClientLoginSucceed(this);
					loginStatus = LoginStatus.LoginStatusCompleted;
					selectDispatcher.changeLoginStatus(connectedSocketChannel, loginStatus);
				} else {
					disconnectWithReason(ConvertLoginFailResponseToDisconnectionReason(response.responseCode));
					return false;
				}
			}			
		} break;
		
		case LoginStatusCompleted: {
			analyzePacket(inputPacket, attachment);
		} break;
		
		default:
			System.out.println("Invalid Login status in packetReceived" + loginStatus.ordinal());
			Assertion.assertFail();
			break;
		}
		return true;
	}
	
	public void packetSent() {		
		switch(loginStatus) {
		case LoginStatusSyncSent:
			loginStatus = LoginStatus.LoginStatusWaitingForSync;
			selectDispatcher.changeLoginStatus(connectedSocketChannel, loginStatus);
			break;			
		case LoginStatusLoginSent:
			loginStatus = LoginStatus.LoginStatusWaitingForLoginResponse;
			selectDispatcher.changeLoginStatus(connectedSocketChannel, loginStatus);
			break;		
		case LoginStatusCompleted:
			System.out.println("Send Completed");
			break;   
		default:
			System.out.println("Invalid login status in packetSent" + loginStatus.ordinal());
			Assertion.assertFail();
			break;
		}		
	}
	
	/**
	 * Layout: four bytes of the protocol name, then the fixed uint8, bool, uint8, uint8 fields,
	 * then the system-alarm sync option, then the packet is packed.
	 */
	public void sendSyncPacket() {
		Packet sync = new Packet(NetworkMessageType.MessageTypeSync.msgType());
		sync.put(SyncInfo.kProtocolName.getBytes(), 4);
		sync.putUint8(1);
		sync.putBool(true);
		sync.putUint8(1);
		sync.putUint8(1);
		
		NewSystemAlarmSyncOption systemAlarmOption = new NewSystemAlarmSyncOption();
		systemAlarmOption.writeTo(sync);
		sync.pack();
		sendPacket(sync);
	}
	
	/**
	 * The hash input is the password's bytes, capped at 16, followed by the 4 key bytes in
	 * little-endian order. For example, password "abc" with key 0x01020304 hashes 7 bytes, a b c
	 * 04 03 02 01. The request carries the user name, the digest length 16, the 16 digest bytes
	 * and the string "md5".
	 */
	public void sendLoginRequestPacket(int encryptionKey) {
		
		String passwd = password;
		int lenPasswd = passwd.length();
		
		// The cap of 16 plus the 4 key bytes fits the 20-byte beforeEnc buffer.
		if(lenPasswd > 16){
			lenPasswd = 16;
		}
		
		/* key bytes in little-endian order, appended to the password before hashing */
		byte encryption[]= new byte[4];
		
		encryption[0] =  (byte)((encryptionKey & 0x000000ff)      );
		encryption[1] =  (byte)((encryptionKey & 0x0000ff00) >>> 8);
		encryption[2] =  (byte)((encryptionKey & 0x00ff0000) >>> 16);
		encryption[3] =  (byte)((encryptionKey & 0xff000000) >>> 24);
		byte beforeEnc[] = new byte[20];
		
		for( int i= 0 ; i < lenPasswd ; i++){
			beforeEnc[i] = passwd.getBytes()[i];
		}
		
		for( int i= 0 ; i < encryption.length ; i++){
			beforeEnc[i+lenPasswd] = encryption[i];
		}
		
		
		byte afterEnc[] = null;
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		
			md5.reset();
			// Only the filled prefix is hashed (lenPasswd + 4 bytes), not all 20 bytes of the
			// buffer.
			md5.update(beforeEnc,0, lenPasswd+ encryption.length );
			afterEnc = md5.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		
		Packet loginRequest = new Packet(NetworkMessageType.MessageTypeLoginRequest.msgType());
		try {
			loginRequest.putString(userName);
			loginRequest.putUint8(MD5_DIGEST_LENGTH);
			loginRequest.put(afterEnc, MD5_DIGEST_LENGTH);
			loginRequest.putString("md5");	
			loginRequest.pack();
			
			sendPacket(loginRequest);
					
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Base client advertises ProfileTypeUnknown, and analyzeSyncPacket checks the server's profile
	 * list against it.
	 */
	public ProfileType supportingProfile() {
		return ProfileType.ProfileTypeUnknown;
	}
	
	/**
	 * Synchronized on the dispatcher. The packet is dropped silently when there is no open
	 * channel.
	 */
	public void sendPacket(Packet packet) {
		synchronized (selectDispatcher) {
			if(connectedSocketChannel != null && connectedSocketChannel.isOpen()) {
				selectDispatcher.send(packet.payload(), connectedSocketChannel);
			}
		}
	}

	/**
	 * Only three failure codes have their own reason. Every other code, including Succeed, maps to
	 * DisconnectedByUnknownLoginFailReason.
	 */
	public static DisconnectionReason ConvertLoginFailResponseToDisconnectionReason(LoginResponseCode responseCode) {
		DisconnectionReason reason;
		
		switch(responseCode) {
		case LoginResponseCodeFailUnknownUserName:
			reason = DisconnectionReason.DisconnectedByUnknownUserName;
			break;
			
		case LoginResponseCodeFailPasswordMismatch:
			reason = DisconnectionReason.DisconnectedByPasswordMismatch;
			break;
			
		case LoginResponseCodeFailPermissionDenied:
			reason = DisconnectionReason.DisconnectedByPermissionDenied;
			break;
			
		default:
			reason = DisconnectionReason.DisconnectedByUnknownLoginFailReason;
			break;
		}
		
		return reason;
	}
	
	/**
	 * Used only after login completes. Alive is the only type handled, and any other type is just
	 * logged.
	 */
	public void analyzePacket(Packet packet, Object attachment) {
		if(packet.messageType() == NetworkMessageType.MessageTypeAlive.msgType()) {
			if(this.keepAlive) {
				this.handleAliveMessage(packet);
			}
		} else {
			System.out.println("Unknown Message Type" + packet.messageType());
		}
	}
	
	/**
	 * Sets the status before sending so that the sent() callback for the sync packet finds
	 * SyncSent. It adopts the channel the dispatcher reports and starts with a fresh input packet.
	 */
	@Override
	public void connected(SocketChannel socketChannel) {
		
		loginStatus = LoginStatus.LoginStatusSyncSent;
		selectDispatcher.changeLoginStatus(socketChannel, loginStatus);
		
		if(socketChannel != connectedSocketChannel) {
			connectedSocketChannel = socketChannel;
		}
		this.clearInputPacket();
		this.sendSyncPacket();
		
	}

	@Override
	public void disconnected(String exception) {
		this.disconnectedByError(exception);
	}

	/**
	 * Reports a socket error only for the current channel, or when no open current channel exists.
	 * A disconnect on a stale channel while another one is open is ignored.
	 */
	@Override
	public void disconnected(SocketChannel socketChannel, String exception) {
				
		// A failed connect can be reported before connectToHost has stored the new channel.
		if(connectedSocketChannel == socketChannel || connectedSocketChannel == null || !connectedSocketChannel.isOpen()) {
			connectedSocketChannel = socketChannel;
			listener.disconnectedByReason(this, 
					NetworkClient.DisconnectionReason.DisconnectedBySocketError, exception);
			keepAlive = true;
		}
	}
	
	/**
	 * Closes the current channel if it is open, then reports a socket error with the given
	 * message.
	 */
	public void disconnectedByError(String exception) {
		if(connectedSocketChannel != null && connectedSocketChannel.isOpen()) {
			selectDispatcher.disconnect(connectedSocketChannel);
		}
		listener.disconnectedByReason(
				this, DisconnectionReason.DisconnectedBySocketError, exception);
		this.keepAlive = true;
	}

	/**
	 * The listener is notified even when the channel was already closed, with a null message.
	 */
	public void disconnectWithReason(DisconnectionReason reason) {
		if(this.connectedSocketChannel != null && this.connectedSocketChannel.isOpen()) {
			selectDispatcher.disconnect(this.connectedSocketChannel);
		}
		listener.disconnectedByReason(this, reason, null);
		this.keepAlive = true;
	}

	/**
	 * Copies bytes from buffer.array() starting at index 0. The header is filled up to
	 * HEADER_SIZE, and then payloadSize() bytes follow. For example, with an 8-byte header and
	 * payloadSize 10, 20 bytes read give 8 header bytes and 10 payload bytes (one dispatch), and
	 * the remaining 2 bytes begin the next header. It returns false only when the read ends
	 * partway through a header.
	 */
	@Override
	public boolean received(ByteBuffer buffer, int readBytes, Object attachment) {
		
		buffer.flip();
		
		int start_position = 0;
		while(readBytes > 0) {
			
			if(receivingHeader) {
				/* header part (8 bytes) */
				int expectedSize = Packet.HEADER_SIZE - inputPacket.position();
				if(expectedSize > readBytes) {
					inputPacket.put(buffer.array(), start_position, readBytes);						
					return false;
				} else {
					inputPacket.put(buffer.array(), start_position, expectedSize);						
					receivingHeader = false;
					readBytes -= expectedSize;
					start_position += expectedSize;
					// A header-only packet that ends exactly at the end of the read is dispatched
					// here. If more bytes follow, the payload branch dispatches it with
					// expectedSize 0.
					if(readBytes == 0 && inputPacket.payloadSize() == 0) {
						inputPacket.payload().flip();
						packetReceived(attachment);
						receivingHeader = true;
						clearInputPacket();
					}
				}
			} else {
				/* payload part */
				int expectedSize = inputPacket.payloadSize() + Packet.HEADER_SIZE - inputPacket.position();
				if (expectedSize > readBytes) {
					inputPacket.put(buffer.array(), start_position, readBytes);
					
					readBytes = 0;
				} else {
					inputPacket.put(buffer.array(), start_position, expectedSize);

					inputPacket.payload().flip();
					// On false the connection is already closed, so the remaining bytes are
					// dropped and the input packet is kept.
					if (packetReceived(attachment)) {
						receivingHeader = true;
						readBytes -= expectedSize;
						start_position += expectedSize;
						clearInputPacket();
					} else {
						break;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Called by the dispatcher when a write finishes, and advances the login status.
	 */
	@Override
	public boolean sent() {
		this.packetSent();
		return true;
	}
}
