package kr.bratato.network.setup;

import android.graphics.Point;

import java.io.UnsupportedEncodingException;

import kr.bratato.network.Packet;

/**
 * OSD 이미지 패킷 구성 클래스
 *
 */
public class OSDImage {

	// image offset
	private Point	imageOffset = new Point();
	// image mime type
	private String	mime;
	// image data size
	private int		dataSize;
	// image data
	private byte[]	data;
	// image data offset
	private int		dataOffset;
	
	/**
	 * OSD 이미지 패킷으로 부터 OSDImage 데이터 설정 
	 * 
	 * @param packet - OSD 이미지 패킷
	 */
	public void initWithPacket(Packet packet) {
		// Fields are read in a fixed order from the start of the payload: x, y, mime string, data
		// size, then the image bytes. Reordering these reads misparses everything after.
		packet.seekToPayload();
		
		
		imageOffset.x = packet.payload().getInt();
		imageOffset.y = packet.payload().getInt();
		try {
			mime = packet.getString(); // mime type
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		dataSize = packet.payload().getInt();	
		// The image bytes start at the position right after the size field. data is the whole
		// payload array, so readers must use dataOffset and dataSize, not data.length.
		dataOffset = packet.position(); 
		data = packet.payload().array();

		// Clamps the size to the bytes actually present. For example, length 100, offset 30 and
		// size 90 gives 70, and a negative size gives 0.
		int available = Math.max(0, data.length - dataOffset);
		if (dataSize < 0) {
			dataSize = 0;
		} else if (dataSize > available) {
			dataSize = available;
		}
	}
	
	/**
	 * 이미지 offset 반환
	 * 
	 * @return 이미지 offset
	 */
	public Point imageOffset() {
		return imageOffset;
	}
	
	/**
	 * mime type 반환
	 * 
	 * @return mime type (ex. "image/png")
	 */
	public String mime() {
		return mime;
	}
	
	/**
	 * 이미지 데이터 반환
	 * 
	 * @return 이미지 데이터
	 */
	public byte[] data() {
		return data;
	}
	
	/**
	 * 이미지 데이터 크기 반환
	 * 
	 * @return 이미지 데이터 크기
	 */
	public int dataSize() {
		return dataSize;
	}
	
	/**
	 * 이미지 데이터 offset
	 * 
	 * @return 이미지 데이터 offset
	 */
	public int dataOffset() {
		return dataOffset;
	}

}
