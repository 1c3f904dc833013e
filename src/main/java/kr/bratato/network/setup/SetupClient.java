package kr.bratato.network.setup;

import android.graphics.Point;
import android.graphics.Rect;

import kr.bratato.network.NetworkClient;
import kr.bratato.network.Packet;
import kr.bratato.network.ProfileListSyncOption;
import kr.bratato.network.SelectDispatcher;

/**
 * SetupClient 
 * TCP 소켓 연결, 패킷 수신 처리  
 *
 */
public class SetupClient extends NetworkClient {
	
	/**
	 * 마우스 버튼 타입
	 *
	 */
	public enum MouseButton {
		/**
		 * The ordinal is written as the button byte, so reordering these changes what is sent.
		 */
		None,
		Left,
		Middle,
		Right,
		WheelUp,
		WheelDown,
	}
	
	/**
	 * 마우스 상태
	 *
	 */
	public enum MouseState {
		/**
		 * These numbers are the state byte sent on the wire.
		 */
		Pressed(2),
		Released(3),
		Moved(4);
		
		private int _state;
		
		MouseState(int state) {
			_state = state;
		}
		
		public int mouseState() {
			return _state;
		}
	}
	
	/**
	 * 네트워크 입력 타입
	 *
	 */
	public enum NetworkInputType {
		Keyboard(1),
		Mouse(2);
		
		private int _type;
		
		NetworkInputType(int type) {
			_type = type;
		}
		
		public int inputType() {
			return _type;
		}
	}
	
	/**
	 * 마우스 입력 구조
	 *
	 */
	public class MouseInput {
		MouseState	state;
		MouseButton	button;
		Point		point;
	}

	public SetupClient (SelectDispatcher dispatcher) {
		super(dispatcher);
	}

	/**
	 * "셋업 서버 사용 중" 메시지 패킷 처리
	 * 
	 * @param packet - 패킷 데이터
	 */
	public void handleSetupBusyMessage(Packet packet) {
		// This cast throws if the listener does not implement SetupClientListener.
		SetupClientListener setupListener = (SetupClientListener) listener;
		setupListener.setupBusy(connectedSocketChannel);
	}
	
	/**
	 * OSD 스크린 사이즈 정보 패킷 처리
	 * 
	 * @param packet - 패킷 데이터
	 */
	public void handleOSDSizeMessage(Packet packet) {
		// Payload order is screen width and height, then dialog left, top, width and height. Right
		// and bottom are derived, so left 10 with width 200 gives right 210.
		packet.seekToPayload();

		Rect dialogRect = new Rect();
		int width = packet.payload().getInt();
		int height = packet.payload().getInt();
		dialogRect.left = packet.payload().getInt();
		dialogRect.top = packet.payload().getInt();
		int widthRect = packet.payload().getInt();
		int heightRect = packet.payload().getInt();
		dialogRect.right = dialogRect.left + widthRect;
		dialogRect.bottom = dialogRect.top + heightRect;
		
		SetupClientListener setupListener = (SetupClientListener) listener;
		setupListener.setupOSDScreenSize(connectedSocketChannel, width, height, dialogRect);
	}
	
	/**
	 * OSD 이미지 스트림 패킷 처리 
	 * 
	 * @param packet - 패킷 데이터
	 */
	public void handleOSDImageStreamMessage(Packet packet) {
		OSDImage osdImage = new OSDImage ();
		osdImage.initWithPacket(packet);

		SetupClientListener setupListener = (SetupClientListener) listener;
		setupListener.setupOSDImageStreamReceived(connectedSocketChannel,
				osdImage.data(), osdImage.dataOffset(), osdImage.dataSize(), osdImage.imageOffset());
	}
	
	/*** OVERRIDE ***/
	@Override
	public void analyzePacket(Packet packet, Object attachment) {
		// Only setup message types are handled here. Everything else goes to the base class.
		int msgType = packet.messageType();
		if (msgType == SetupMessageType.SetupBusy.value()) {
			handleSetupBusyMessage(packet);
		} else if (msgType == SetupMessageType.OSDSize.value()) {
			handleOSDSizeMessage(packet);
		} else if (msgType == SetupMessageType.OSDImage.value()) {
			handleOSDImageStreamMessage(packet);
		} else {
			super.analyzePacket(packet, attachment);
		}
	}

	/**
	 * 마우스 입력을 서버로 전달
	 * 
	 * @param input - 마우스 입력 정보 
	 */
	public void sendMouseInput(MouseInput input) {
		Packet packet = new Packet(SetupMessageType.Input.value());
		// Payload layout is type, state, button, a zero byte, then x and y as 16-bit values, 8
		// bytes in all.
		packet.putUint8(NetworkInputType.Mouse.inputType());
		packet.putUint8(input.state.mouseState());
		packet.putUint8(input.button.ordinal());
		packet.putUint8(0);
		packet.putUint16(input.point.x);
		packet.putUint16(input.point.y);
		packet.pack();
		sendPacket(packet);
	}
	
	/**
	 * 특정 마우스 입력 상태, 특정 지점을 서버로 전달
	 * 
	 * @param state - 마우스 입력 상태
	 * @param point - 마우스 입력 지점
	 */
	public void sendMouseInputStateAtPoint(MouseState state, Point point) {
		Packet packet = new Packet(SetupMessageType.Input.value());
		packet.putUint8(NetworkInputType.Mouse.inputType());
		packet.putUint8(state.mouseState());
		packet.putUint8(MouseButton.Left.ordinal());
		packet.putUint8(0);
		packet.putUint16(point.x);
		packet.putUint16(point.y);
		packet.pack();
		sendPacket(packet);
	}
	
	/** 
	 * 특정 지점을 클릭하여 서버로 전달
	 * 
	 * @param point - 마우스 입력 지점
	 */
	public void sendMouseClickAtPoint(Point point) {
		// Pressed must go before Released to form a click. Each is sent as its own packet.
		sendMouseInputStateAtPoint(MouseState.Pressed, point);
		sendMouseInputStateAtPoint(MouseState.Released, point);
	}
	
	/*** OVERRIDE ***/
	@Override
	public ProfileListSyncOption.ProfileType supportingProfile() {
		return ProfileListSyncOption.ProfileType.ProfileTypeSetup;
	}
	
}
