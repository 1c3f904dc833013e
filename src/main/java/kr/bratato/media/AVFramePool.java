/*
 * Lazily builds one shared pool of two preallocated AVFrame objects, so video frames are reused
 * instead of being allocated per frame; consume and release just forward to that pool.
 */
package kr.bratato.media;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import kr.bratato.base.Pool;

public class AVFramePool { 
  private static volatile AVFramePool _instance = null;
  private static ReentrantLock _instanceLock = new ReentrantLock();
  
  public static final int POOL_SIZE = 2;
  
  private Pool<AVFrame> _pool;
  
  /**
   * The volatile field lets callers skip the lock once the instance exists, and the second null
   * check stops two threads that both saw null from building two pools.
   */
  public static Pool<AVFrame> pool() {
    if (_instance == null) {
      _instanceLock.lock();
      if (_instance == null) {
        _instance = new AVFramePool();
      }
      _instanceLock.unlock();
    }
    return _instance._pool;
  }
  
  public static AVFrame consume() {
    return pool().consume();
  }
  
  public static void release(AVFrame instance) {
    pool().release(instance);
  }
  
  private AVFramePool() {
    ArrayList<AVFrame> frameList = new ArrayList<AVFrame>();
    for (int i=0; i<POOL_SIZE; i++) {
      frameList.add(new AVFrame());
    }
    _pool = new Pool<AVFrame>();
    _pool.init(frameList);
  }
}
