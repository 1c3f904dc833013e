package kr.bratato.network.live;

import kr.bratato.base.DateTime;
import kr.bratato.network.Packet;

/** 시스템 이벤트 객체 */
public class SystemEventInfo {
	// 멤버 필드들/////////////////////////////////////////////////////////////
	private boolean smartBad;						// 스마트 오류
	private boolean smartTemperature;				// 스마트 온도 이벤트
	private boolean diskBad;						// 디스크 오류
	private boolean recordBad;						// 녹화 오류
	private boolean recordDiskFull;					// 녹화 디스크 용량부족
	private boolean archiveDiskFull;				// 아카이브 디스크 용량부족
	private boolean gravity;						// 카메라 각도감지
	private boolean fanFailure;						// 팬 고장
	
	private DateTime dateTime = null;
	
	/**
	 * Reads the eight flags in fixed packet order, then an optional time. Returns this so it can
	 * be chained after construction. With exactly 8 bytes left, the time is not read.
	 */
	public SystemEventInfo initWithPacket(Packet packet) {
		smartBad = packet.getBool();
		smartTemperature = packet.getBool();
		diskBad = packet.getBool();
		recordBad = packet.getBool();
		recordDiskFull = packet.getBool();
		archiveDiskFull = packet.getBool();
		gravity = packet.getBool();
		fanFailure = packet.getBool();
		
		// 발생 시각은 패킷에 남은 데이터가 있을 때만 포함된다.
		if(packet.remaining() > 8)
			dateTime = new DateTime(packet);
		
		return this;
	}	
	
	// properties/////////////////////////////////////////////////////////////
	public boolean smartBad() { return smartBad; }
	public boolean smartTemperature() { return smartTemperature; }
	public boolean diskBad() { return diskBad; }
	public boolean recordBad() { return recordBad; }
	public boolean recordDiskFull() { return recordDiskFull; }
	public boolean archiveDiskFull() { return archiveDiskFull; }
	public boolean gravity() { return gravity; }
	public boolean fanFailure() { return fanFailure; }
	/**
	 * Null when the packet did not carry an event time.
	 */
	public DateTime dateTime() { return dateTime; }
}
