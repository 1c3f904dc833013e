/*
 * Keeps camera records keyed by camera number. set() replaces them as a whole, and the update
 * methods change them field by field. The class answers per-camera questions about title, status,
 * covert level and PTZ. One ReentrantLock guards the map for set, the updates and most readers, so
 * threads see each update as a whole. A high covert level hides the configured title behind a
 * generic one, and PTZ control or visibility needs normal status with no covert level.
 */
package kr.bratato.iMon1;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import kr.bratato.network.CameraInfoList;
import kr.bratato.network.CameraInfoList.CameraCovertLevel;
import kr.bratato.network.CameraInfoList.CameraInfo;
import kr.bratato.network.CameraInfoList.CameraStatus;
import kr.bratato.network.INetworkItem;

public class CameraList {
	private static final String DEFAULT_CAMERA_TITLE_PREFIX = "CAM";
	
	private ReentrantLock _lock = new ReentrantLock();
	private HashMap<Integer, CameraInfoList.CameraInfo> _mapCamera = new HashMap<Integer, CameraInfoList.CameraInfo>();

	/**
	 * Replaces every entry, and each item must be a CameraInfo or the cast throws. When items
	 * share a number, only the last one stays in the map.
	 */
	public void set(List<INetworkItem> cameras) {
		_lock.lock();
		
		_mapCamera.clear();
		for (int i = 0; i < cameras.size(); i++) {
			CameraInfoList.CameraInfo camera = (CameraInfoList.CameraInfo)cameras.get(i);
			_mapCamera.put(camera.number, camera);
		}
		
		_lock.unlock();
	}
	
	/**
	 * The camera must already be in the list from set(). For an unknown number, get returns null
	 * and the field access throws NullPointerException, after the lock is released. This applies
	 * to every accessor below.
	 */
	public void updateTitle(int camera, String title) {
		_lock.lock();
		try {
			_mapCamera.get(camera).title = title;
		} finally {
			_lock.unlock();
		}
	}
	
	public void updateStatus(int camera, CameraStatus status) {
		_lock.lock();
		try {
			_mapCamera.get(camera).status = status;
		} finally {
			_lock.unlock();
		}
	}

	public void updateCovertLevel(int camera, CameraCovertLevel level) {
		_lock.lock();
		try {
			_mapCamera.get(camera).covertLevel = level;
		} finally {
			_lock.unlock();
		}
	}
	
	public void updatePtzAvailability(int camera, boolean availability) {
		_lock.lock();
		try {
			_mapCamera.get(camera).ptzAvailability = availability;
		} finally {
			_lock.unlock();
		}
	}

	public CameraCovertLevel covertLevel(int camera) {
		_lock.lock();
		
		CameraCovertLevel covertLevel;
		try {
			covertLevel = _mapCamera.get(camera).covertLevel;
		} finally {
			_lock.unlock();
		}
		
		return covertLevel;
	}
	
	public CameraStatus status(int camera) {
		_lock.lock();
		
		CameraStatus status;
		try {
			status = _mapCamera.get(camera).status;
		} finally {
			_lock.unlock();
		}
		
		return status;
	}
	
	public String title(int camera) {
		_lock.lock();
		
		String title;
		try {
			CameraInfo cameraInfo = _mapCamera.get(camera);
			// A high covert level hides the real title: camera 0 is reported as CAM1 and camera 7
			// as CAM8, because the shown number is the key plus one.
			if (cameraInfo.covertLevel == CameraCovertLevel.CameraCovertLevelHigh) {
				title = String.format("%s%d", DEFAULT_CAMERA_TITLE_PREFIX, camera + 1);
			} else {
				title = cameraInfo.title;
			}
		} finally {
			_lock.unlock();
		}
		
		return title; 
	}
	
	public boolean ptzAvailability(int camera) {
		_lock.lock();
		
		boolean availability;
		try {
			availability = _mapCamera.get(camera).ptzAvailability;
		} finally {
			_lock.unlock();
		}
		
		return availability;
	}
	
	public boolean isPtzControllable(int camera) {
		_lock.lock();
		
		boolean state;
		try {
			CameraInfo cameraInfo = _mapCamera.get(camera);
			// Controllable only when all three conditions hold; for example, a normal, non-covert
			// camera without PTZ gives false.
			state = cameraInfo.ptzAvailability &&
				cameraInfo.status == CameraStatus.CameraStatusNormal && 
				cameraInfo.covertLevel == CameraCovertLevel.CameraCovertLevelNone;
		} finally {
			_lock.unlock();
		}
		
		return state;
		
	}
	
	public int size() {
		return _mapCamera.size();
	}
	
	public CameraInfoList.CameraInfo get(int camera) {
		return _mapCamera.get(camera);
	}
	
	public boolean isCameraVisible(int number) {
		CameraInfo camera = _mapCamera.get(number);
		// Uses the same status and covert test as isPtzControllable, without the PTZ check.
		return (camera.status == CameraStatus.CameraStatusNormal) && (camera.covertLevel == CameraCovertLevel.CameraCovertLevelNone);
	}
}
