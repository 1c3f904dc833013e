package kr.bratato.network.setup;

import android.graphics.Point;
import android.graphics.Rect;

import java.nio.channels.SocketChannel;

import kr.bratato.network.NetworkClientListener;

/**
 * SetupClient 요청에 대한 리스너 인터페이스 
 */
public interface SetupClientListener extends NetworkClientListener {

	/**
	 * "셋업 서버 사용 중" 메시지 패킷 처리
	 * 
	 * @param channel - 연결된 SocketChannel
	 */
	void setupBusy(SocketChannel channel);
	
	/**
	 * 이미지 스트림 패킷 처리
	 * 
	 * @param channel - 연결된 SocketChannel
	 * @param imageData - 이미지 패킷 내부 데이터 
	 * @param offset - 이미지 패킷 내부에서 이미지 데이터 시작 offset
	 * @param size - 이미지 패킷 내부 이미지 데이터 크기
	 * @param imageOffset - 이미지 위치
	 */
	void setupOSDImageStreamReceived(SocketChannel channel, byte[] imageData, int offset, int size, Point imageOffset);
	
	/**
	 * 스크린 사이즈 정보 패킷 처리
	 * 
	 * @param channel - 연결된 SocketChannel
	 * @param w - OSD 스크린 너비
	 * @param h - OSD 스크린 높이
	 * @param dialogRect - 다이얼로그 사각형 위치 및 크기
	 */
	void setupOSDScreenSize(SocketChannel channel, int w, int h, Rect dialogRect);
	
}
