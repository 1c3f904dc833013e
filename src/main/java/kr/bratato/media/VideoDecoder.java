/*
 * Decodes video frames through native methods and gates each channel on key frames. A channel
 * starts out needing a key frame and drops every non-key frame until one arrives. It returns to
 * that state whenever decoding fails or frameLost is called.
 */
package kr.bratato.media;

import android.util.Log;

import java.util.HashMap;

public class VideoDecoder {
	static int fileIndex = 0;

	private HashMap<Integer, Boolean> _needKeyMap;
	
	public VideoDecoder() {
		_needKeyMap = new HashMap<Integer, Boolean>();		
	}

	public boolean initVideoDecoder() {
		if (initDecoder() == -1) {
			 Log.d("App", "Init Video Decoder Fail");
			 return false;
		 }	
		
		return true;
	}
	
	/**
	 * The first query for a channel records it as needing a key frame.
	 */
	private boolean needKey(int channel) {
		Boolean need = _needKeyMap.get(channel);
		if (need == null) {
			_needKeyMap.put(channel, true);
			need = true; 
		}
		return need;
	}
	
	public boolean decodeMediaFrame(MediaFrame mediaFrame, AVFrame outputFrame,
			int originalWidth, int originalHeight) {
		if (needKey(mediaFrame.firstChannel())) {
			if (!mediaFrame.isKey()) return false;
			
			_needKeyMap.put(mediaFrame.firstChannel(), false);
		}		

		// A native result of -1 resets the channel's key gate. A result of 1 means no picture was
		// produced and leaves the gate open.
		int decodeResult = decodeFrame(mediaFrame, outputFrame, originalWidth, originalHeight);
		if(decodeResult == -1) {
			 Log.d("Network","Decoding frame failed");
			 frameLost(mediaFrame.firstChannel());
				return false;
			}
	
		if(decodeResult == 1) {
			Log.d("Network","Got picture failed");
			return false;
		}
				
		return true;
	}

	public void frameLost(int channel) {
		_needKeyMap.put(channel, true);
	}
	
	public void destroyDecoder() {
		dealloc();
	}
	
	public native int decodeFrame(MediaFrame mediaFrame, AVFrame OutputFrame, int originalWidth, int originalHeight);
	public native int initDecoder();
	public native void dealloc();
	
}
