/*
 * Decodes a camera info packet into per-camera arrays and turns them into CameraInfo items. The
 * packet holds an 8-bit camera count, then that many 32-byte titles, then one byte per camera each
 * for status, covert level, PTZ and audio, then four colour bytes per camera. initWithPacket must
 * run before any accessor or convertAsList; camera indexes run from 0 to count minus 1.
 */
package kr.bratato.network;

import java.util.LinkedList;
import java.util.List;

public class CameraInfoList {
	public static final int kMaxCameraTitleLength = 32;
	
	/**
	 * Raw codes map to enum ordinals, and anything outside 1 up to one below the Max entry falls
	 * back to index 0, the Unknown value. For example, status 5 is not below MaxCameraStatus (4)
	 * and becomes CameraStatusUnknown, while 2 becomes CameraStatusInactive.
	 */
	public static CameraStatus ParseCameraStatus(short from) {
		CameraStatus res[] = CameraStatus.values();
		if( from <= 0 || from >= CameraStatus.MaxCameraStatus.ordinal() ){
			from = 0;
		}
		return res[from];
	}
	
	public static CameraCovertLevel ParseCameraCovertLevel(short from) {
		CameraCovertLevel res[] = CameraCovertLevel.values();
		if (from <= 0 || from >= CameraCovertLevel.MaxCameraCovertLevel.ordinal() ){
			from = 0;
		}		
		return res[from];
	}
	
	public static CameraInfoType ParseCameraInfoType(short from) {
		CameraInfoType res[] = CameraInfoType.values();
		if (from <= 0 || from >= CameraInfoType.MaxCameraInfoType.ordinal()) {
			from = 0;
		}
		
		return res[from];
	}
	
	private short[] ptzAvailability;
	private short[] audioAvailability;
	private short[] cameraCovertLevel;
	private int cameraCount;
	private String[] cameraTitle;
	private short[] cameraStatus;
	private CameraColor[] cameraColor;	
	
	/**
	 * Stores each byte as an unsigned value in a short; buffer must hold at least length entries.
	 */
	public void readBytes(int length, Packet packet, short[] buffer) {
		for( int i = 0; i < length; ++i ){
			buffer[i] = packet.getUint8();
		}
	}
	
	public CameraInfoList initWithPacket(Packet packet) {
		cameraCount = packet.getUint8();
		cameraTitle = new String[cameraCount];
		for (int i = 0; i < cameraCount; ++i) {
			cameraTitle[i] = packet.getStringFixedSize(kMaxCameraTitleLength);
		}
		cameraStatus = new short[cameraCount];
		readBytes(cameraCount, packet, cameraStatus);
		cameraCovertLevel = new short[cameraCount];
		readBytes(cameraCount, packet, cameraCovertLevel);

		ptzAvailability = new short[cameraCount];
		readBytes(cameraCount, packet, ptzAvailability);

		audioAvailability = new short[cameraCount];
		readBytes(cameraCount, packet, audioAvailability);

		cameraColor = new CameraColor[cameraCount];
		for( int i = 0; i < cameraCount; ++i ){
			CameraColor cameraColor = new CameraColor();
			cameraColor.brightness = packet.get();
			cameraColor.contrast = packet.get();
			cameraColor.hue = packet.get();
			cameraColor.saturation = packet.get();
			this.cameraColor[i] = cameraColor;
		}
		return this;
	}

	/**
	 * Declaration order is the wire code, because the Parse methods index values() by the raw
	 * number.
	 */
	public enum CameraCovertLevel {
		CameraCovertLevelUnknown,	
		CameraCovertLevelNone,		
		CameraCovertLevelLow,		
		CameraCovertLevelHigh, 		
		MaxCameraCovertLevel,				
	};

	public enum CameraStatus {
		CameraStatusUnknown,		
		CameraStatusNormal,			
		CameraStatusInactive,		
		CameraStatusVideoLoss,		
		MaxCameraStatus,				
	};
	
	public enum CameraInfoType {
		Unknown,
		List,
		Title,
		Status,
		CovertLevel,
		PTZ,
		Audio,
		Color,
		MaxCameraInfoType,
	}

	/**
	 * Numbers items from 0 in packet order and converts the raw status, covert, PTZ and audio
	 * codes through the same accessors.
	 */
	public List<INetworkItem> convertAsList() {
		List<INetworkItem> list = new LinkedList<INetworkItem>();
		for(int i = 0; i <cameraCount; ++i ){
			CameraInfo info = new CameraInfo();
			info.number = i;
			info.title = cameraTitle[i];
			info.status = cameraStatus(i);
			info.covertLevel = cameraCovertLevel(i);
			info.color = cameraColor[i];
			info.ptzAvailability = isPTZAvailable(i);
			info.audioAvailability = isAudioAvailable(i);
			list.add(info);
		}
		
		return list;
	}	
	
	/**
	 * An inner class, so each item keeps a reference to the list that built it.
	 */
	public class CameraInfo implements INetworkItem {
		public int number;
		public String title;
		public CameraColor color;
		public CameraStatus status;
		public CameraCovertLevel covertLevel;
		public boolean ptzAvailability;
		public boolean audioAvailability;
	}	
	
	public String cameraTitle(int camera){
		return cameraTitle[camera];
	}
	
	public CameraStatus cameraStatus(int camera){
		return ParseCameraStatus(cameraStatus[camera]);
	}
	
	public CameraCovertLevel cameraCovertLevel(int camera){
		return ParseCameraCovertLevel(cameraCovertLevel[camera]);
	}
	
	public CameraColor cameraColor(int camera){
		return cameraColor[camera];
	}
	
	public boolean isPTZAvailable(int camera){
		return (ptzAvailability[camera] != 0);
	}
	
	public boolean isAudioAvailable(int camera){
		return (audioAvailability[camera] != 0);
	}	
}
