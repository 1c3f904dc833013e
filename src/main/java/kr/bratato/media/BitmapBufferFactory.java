/*
 * Reuses Bitmap objects under one lock. consume hands out a free bitmap with matching width,
 * height and config, or else creates a new one, and free moves a handed-out bitmap back to the
 * free list for later reuse.
 */
package kr.bratato.media;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class BitmapBufferFactory {
  private static volatile BitmapBufferFactory _instance = null;
  private static ReentrantLock _instanceLock = new ReentrantLock();
  
  private List<Bitmap> _consumedBitmapList;
  private List<Bitmap> _freeBitmapList;
  private ReentrantLock _lock;
  
  public static BitmapBufferFactory instance() {
    if (_instance == null) { 
      _instanceLock.lock();
      if (_instance == null) {
        _instance = new BitmapBufferFactory();
      }
      _instanceLock.unlock();
    }
    return _instance;
  }
  
  private BitmapBufferFactory() {
    _lock = new ReentrantLock();
    _consumedBitmapList = new LinkedList<Bitmap>();
    _freeBitmapList = new LinkedList<Bitmap>();
  }
  
  public Bitmap consume(int width, int height, Bitmap.Config config) {
    _lock.lock();
    for (Iterator<Bitmap> iterator = _freeBitmapList.iterator(); iterator.hasNext();) {
      Bitmap bitmap = iterator.next();
      if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config) {
        // The removal during iteration is followed at once by a return, so the iterator is never
        // advanced after the list changes.
        _freeBitmapList.remove(bitmap);
        _consumedBitmapList.add(bitmap);
        _lock.unlock();
        return bitmap;
      }
    }
    try {
      Bitmap bitmap = Bitmap.createBitmap(width, height, config);
      _consumedBitmapList.add(bitmap);
      return bitmap;
    } finally {
      _lock.unlock();
    }
  }
  
  /**
   * Only bitmaps this factory handed out and not yet freed go back to the free list; any other
   * bitmap, or a second free of the same one, is ignored.
   */
  public void free(Bitmap bitmap) {
    _lock.lock();
    if (_consumedBitmapList.remove(bitmap)) {
      _freeBitmapList.add(bitmap);
    }
    _lock.unlock();
  }
}
