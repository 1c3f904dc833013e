package kr.bratato.iMon1.setup;

import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Interpolator;

/**
 * Animates a matrix by blending each of its nine values from start to end on a background thread,
 * posting every frame's values through the handler, which writes them into the matrix and calls the
 * listener on the handler's thread.
 */
public class DoubleTapZoomAnimation
{
	private static final int RENDER = 0;
	
	private static final int MILISEC_PER_IMAGE = 30;
	
	private Interpolator 		_interpolator = null;
	private Matrix				_matrix = null;
	private float[]				_startMatrix = null;
	private float[]				_endMatrix = null;
	private int					_duration = 0;
	private IImageControlListener	_listener = null;
	
	
	/**
	 * Bound to the looper of the thread that constructs this object, so listener calls arrive on
	 * that thread, normally the UI thread.
	 */
	private Handler				_handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case RENDER:
				_matrix.setValues((float[])msg.obj);
				_listener.onTransformChanged(_matrix);
				break;
			}
		}
	};
	
	public DoubleTapZoomAnimation()
	{
	}
	
	public void init(Matrix curMatrix, Matrix endMatrix, int duration, Interpolator interpolator, IImageControlListener listener)
	{
		_startMatrix = new float[9];
		curMatrix.getValues(_startMatrix);
		
		// Keeps the caller's matrix itself rather than a copy; every frame is written into it on
		// the handler's thread.
		_matrix = curMatrix;
		
		_endMatrix = new float[9];
		endMatrix.getValues(_endMatrix);
		
		_duration = duration;
		_interpolator = interpolator;
		_listener = listener;
	}
	
	public void startAnimation()
	{
		Thread thread = new Thread(new AnimationRenderer());
		thread.setDaemon(true);
		thread.start();
	}
	
	class AnimationRenderer implements Runnable
	{
		public void run()
		{
			// Returns silently if init was not called or the duration is negative.
			if (_startMatrix == null || _endMatrix == null 
					|| _interpolator == null || _listener == null || _duration < 0)
				return;
			
			if (_duration == 0)
			{
				render(_endMatrix);
			}
			else if (_duration > 0)
			{
				int elapsedTime = 0;
				float[] matrixValue = new float[9];
				
				// Example: duration 200 with 30 ms steps renders at 0, 30, …, 180 ms and 210 ms, which
				// is fractions 0 to 0.9 and then 1, the end. The loop stops when elapsed reaches 240.
				while (elapsedTime < _duration + MILISEC_PER_IMAGE)
				{
					float interpolatedTime = _interpolator.getInterpolation(
							Math.min((float)elapsedTime / (float)_duration, 1.0f));
					
					for (int i=0; i<9; i++)
						matrixValue[i] = _startMatrix[i] * (1.0f - interpolatedTime) 
							+ _endMatrix[i] * interpolatedTime; 
					
					render(matrixValue);
					
					elapsedTime += MILISEC_PER_IMAGE;
					
					try
					{
						Thread.sleep(MILISEC_PER_IMAGE);
					}
					catch (InterruptedException e)
					{
						// An interrupt stops the animation at the last rendered frame.
						break;
					}
				}
			}
		}
		
		private void render(float[] matrixValue)
		{
			// Every message carries its own copy of the values, so the worker's next frame does
			// not change a frame that waits in the queue.
			Message msg = new Message();
			msg.what = RENDER;
			msg.obj = matrixValue.clone();
			_handler.sendMessage(msg);
		}
	}
}
