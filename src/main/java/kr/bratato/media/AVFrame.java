/*
 * Holds one decoded video frame as a heap int array sized in 32-bit words, together with its
 * channel, width, height and line sizes. setWidthAndHeight grows the array when width × height no
 * longer fits, and data() hands out the backing array itself for callers to fill or read.
 */
package kr.bratato.media;

import android.util.Log;

import java.nio.IntBuffer;

import kr.bratato.base.Assertion;

public class AVFrame {
  private int _channel;
  private int _width;
  private int _height;
  private int[] linesize;
  private IntBuffer buffer;
  
  /**
   * This is 337,920 ints, so a 1280×720 frame (921,600) exceeds it and triggers a resize.
   */
  private static final int MAX_FRAME_SIZE = 704*480;
  
  public AVFrame() {
    linesize = new int[4];
    buffer = IntBuffer.allocate(MAX_FRAME_SIZE);
  }
  
  /**
   * Swaps in a larger buffer and returns 1, or returns 0 if the allocation runs out of memory,
   * which leaves the old buffer in place.
   */
  private int resize(int sizeInDWORD) {
    Assertion.assertTrue(sizeInDWORD > 0);

    try {
      IntBuffer newBuffer = IntBuffer.allocate(sizeInDWORD);
      newBuffer.put(buffer.array(), 0, buffer.position());  // preserving contents
      
      Log.d("Network", String.format("AVFrame exteneded : %d (%d / %d) -> %d (%d / %d)",
                      buffer.capacity(), buffer.position(), buffer.limit(), 
                      newBuffer.capacity(), newBuffer.position(), newBuffer.limit()));
      
      buffer = newBuffer;
      
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      return 0;
    }
    return 1;
  }
  
  public void setChannel(int channel) {
    _channel = channel;
  }
  
  public int channel() {
    return _channel;
  }

  public int setWidthAndHeight(int width, int height) {
    _width = width;
    _height = height;
    
    if (_width * _height > buffer.capacity()) {
      return resize(_width * _height); 
    }
    return 1;
  }
  
  public int width() {
    return _width;
  }
  
  public int height() {
    return _height;
  }
  
  public void setLinesize(int linesize) {
    this.linesize[0] = linesize;
  }
  
  public int linesize(int index) {
    return linesize[index];
  }
  
  public int[] data() {
    return buffer.array();
  }
}
