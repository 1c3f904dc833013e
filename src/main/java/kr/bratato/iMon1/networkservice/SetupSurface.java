/*
 * Keeps one RGB_565 bitmap as a drawing surface, pastes incoming images into it at given offsets,
 * and hands it to an ImageView and to a listener after each paste. init must run before bind or
 * draw, because both use the surface and pixel buffer that init creates. A ReentrantLock guards
 * those two fields across the three calls. decodeStream is a separate static helper that decodes a
 * byte range into a bitmap, using options shared by every call.
 */
package kr.bratato.iMon1.networkservice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;

import java.util.concurrent.locks.ReentrantLock;

public class SetupSurface {
    /**
     * Size in bytes of the scratch array given to the decoder as inTempStorage.
     */
    private static final int DECODING_TEMP_STORAGE_SIZE = 134400;
    /**
     * Created on the first decodeStream call and reused by every later call, together with its one
     * scratch array.
     */
    private static BitmapFactory.Options _decodingOpts = null;

    public interface OnSetupSurfaceListener {
        void surfaceUpdated(Bitmap surface, Object callbackObj);
    }

    private Bitmap _surface = null;
    /**
     * ARGB pixel buffer reused by draw; it only grows, so it always holds at least width*height
     * ints from the largest init so far.
     */
    private int[] _bmpBuffer = null;
    private ReentrantLock _lock = new ReentrantLock();
    private OnSetupSurfaceListener _listener;

    public SetupSurface(OnSetupSurfaceListener listener) {
        this._listener = listener;
    }

    /**
     * Scans the whole buffer and changes, in place, only pixels exactly equal to keyColor; opaque
     * magenta 0xFFFF00FF becomes opaque black 0xFF000000, while any near-magenta pixel is left as
     * it is.
     */
    private void maskColor(int[] buffer, int keyColor, int destColor) {
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] == keyColor) {
                buffer[i] = destColor;
            }
        }
    }

    private void notifySurfaceUpdated(Object callbackObj) {
        this._listener.surfaceUpdated(this._surface, callbackObj);
    }

    public static Bitmap decodeStream(byte[] bytes, int offset, int length) {
        if (_decodingOpts == null) {
            _decodingOpts = new BitmapFactory.Options();
            _decodingOpts.inDither = false;
            _decodingOpts.inTempStorage = new byte[DECODING_TEMP_STORAGE_SIZE];
        }
        return BitmapFactory.decodeByteArray(bytes, offset, length, SetupSurface._decodingOpts);
    }

    /**
     * Recycles the previous surface before creating the new one. The buffer is kept if it is big
     * enough: init(320, 240) allocates 76800 ints, and a later init(160, 120) keeps them.
     */
    public void init(int width, int height) {
        this._lock.lock();
        if (this._surface != null) {
            this._surface.recycle();
            this._surface = null;
        }
        this._surface = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        if (this._bmpBuffer == null || this._bmpBuffer.length < (width * height)) {
            this._bmpBuffer = new int[width * height];
        }
        this._lock.unlock();
    }

    /**
     * Returns false if attaching the surface to the view runs out of memory, and true otherwise;
     * holding the lock keeps init from replacing the surface during the call.
     */
    public boolean bind(ImageView canvas) {
        this._lock.lock();
        try {
            canvas.setImageBitmap(this._surface);
        } catch (java.lang.OutOfMemoryError e) {
            this._lock.unlock();
            return false;
        }
        this._lock.unlock();
        return true;
    }

    /**
     * Copies bmp's pixels into the shared buffer, turns magenta into black, and writes them onto
     * the surface with their top-left corner at (x, y).
     */
    public void draw(Bitmap bmp, int x, int y, Object callbackObj) {
        this._lock.lock();
        try {
            bmp.getPixels(this._bmpBuffer, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
            maskColor(this._bmpBuffer, Color.MAGENTA, Color.BLACK);
            this._surface.setPixels(this._bmpBuffer, 0, bmp.getWidth(), x, y, bmp.getWidth(), bmp.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when the copy threw, and while the lock is still held, so no other draw or
        // init can change the surface during the callback.
        notifySurfaceUpdated(callbackObj);
        this._lock.unlock();
    }
}
