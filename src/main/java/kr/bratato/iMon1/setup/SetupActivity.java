/*
 * Shows an image received from the setup service and lets the user pan, pinch and double-tap it
 * through ImageController; single taps go back to the service as image coordinates. Matrix changes
 * arrive through onTransformChanged and are applied to the view, and new bitmaps arrive through
 * onReceiveMessage. The image size comes from the launching intent, while the canvas size is read
 * on the first touch, once the view has been laid out. Stopping the activity, confirming the
 * back-key dialog, a failed bind or a failed bitmap allocation all disconnect and finish the
 * activity.
 */
package kr.bratato.iMon1.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import kr.bratato.iMon1.ConnectionManager;
import kr.bratato.iMon1.GC;
import kr.bratato.iMon1.IMonApplication;
import kr.bratato.iMon1.R;
import kr.bratato.iMon1.Site;
import kr.bratato.iMon1.networkservice.INetworkListener;

public class SetupActivity extends Activity implements INetworkListener, IImageControlListener
{
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DISCONNECT_DIALOG = 0;
	
	private ImageController _imageController = null;
	private ImageView		_canvas;
	private IMonApplication	_app;
	private Resources		_res;
	
	private class ImageTouchListener implements View.OnTouchListener
	{
		private PointF	_point = new PointF();
		private boolean	_canvasMeasured = false;
		
		public boolean onTouch(View v, MotionEvent event)
		{
			// On the first touch the view has its size, and getImageMatrix still holds the
			// FIT_CENTER transform. That matrix becomes the controller's starting point, and only
			// then is the scale type switched to MATRIX so that setImageMatrix takes effect.
			if(!_canvasMeasured)
			{
				_imageController.setCanvasSize(_canvas.getWidth(), _canvas.getHeight());
				_imageController.setMatrix(_canvas.getImageMatrix());

				_canvas.setScaleType(ImageView.ScaleType.MATRIX);
				_canvasMeasured = true;
			}
	
			// Refreshed on every event, because isPointOnImage overwrites it with image
			// coordinates.
			_point.set(event.getX(), event.getY());
			
			// Touches outside the image return false, leaving them unconsumed and unseen by the
			// controller.
			if (_imageController.isPointOnImage(_point))
				return _imageController.onTouchEvent(event);	
			else
				return false;
		}
	}
	
	private void finishToDisconnect()
	{
		// 연결을 끊어 버린다
		ConnectionManager.getInstance().disconnect();
		finish();
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setupactivity);
		
		_res = getResources();
		
		Intent intent = getIntent();
		// Expects a serialized site under "site"; its name fills the title.
		Site site = (Site)intent.getSerializableExtra("site");
		setTitle(String.format(_res.getString(R.string.title_setup), site.name));
		
		// Initialize image controller
		_imageController = new ImageController(this);
		_imageController.setListener(this);
		
		// Size extras default to 0 when absent.
		_imageController.setImageSize(intent.getIntExtra("Width", 0), intent.getIntExtra("Height", 0));
	
		_canvas = (ImageView)findViewById(R.id.image);
		_canvas.setScaleType(ImageView.ScaleType.FIT_CENTER);
		_canvas.setOnTouchListener(new ImageTouchListener());
		
		_app = (IMonApplication) getApplication();
		_app.setupService().setListener(this);		
	}
		
    protected void onResume()
    {
    	super.onResume();
    			
    	// 현재 화면이 보이는 상태임을 알려준다
        _app.activityDidComeToForeground();
        
        // When the surface cannot bind to the view, the user is told and the session ends.
        if (!_app.setupService().setupSurface().bind(_canvas))
        {
        	Toast.makeText(this, "image allocate fail", Toast.LENGTH_SHORT).show();
        	finishToDisconnect();
        }
    }
    	
    protected void onStop()
	{
    	super.onStop();
    	
    	_app.activityDidGoToBackground();
    	
    	// The session also ends whenever the screen stops being visible, so this activity never
    	// comes back from the background.
    	finishToDisconnect();
	}

    protected void onDestroy()
    {
    	super.onDestroy();
    	
    	// Unregisters from the setup service.
    	_app.setupService().removeListener(this);
    }

    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;
    	
    	switch (id)
    	{
    	case DISCONNECT_DIALOG:
    		dialog = new AlertDialog.Builder(this)
    			.setMessage(_res.getString(R.string.message_requestDisconnect))
    			.setPositiveButton(_res.getString(R.string.button_disconnect), new DialogInterface.OnClickListener()
    			{
					public void onClick(DialogInterface dialog, int which)
					{
						finishToDisconnect();
					}
    			})
    			.setNegativeButton(_res.getString(R.string.button_cancel), null)
    			.create();
    		break;
    	}
    	
    	return dialog;
    }

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;
		
		// Only the first, non-repeated back press opens the confirmation dialog. Repeats and other
		// keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
    		showDialog(DISCONNECT_DIALOG);
    		result = true;
    	}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
    
	public void onReceiveMessage(Message msg)
	{
		switch(msg.what)
		{
		case GC.NetworkMessage.SETUP_SURFACE_UPDATED:		// received image
		{
			try
			{
				// The message object is expected to be the received Bitmap.
				_canvas.setImageBitmap((Bitmap)msg.obj);
			}
			catch (OutOfMemoryError e)
			{
				Toast.makeText(this, "image allocate fail", Toast.LENGTH_SHORT).show();
				finishToDisconnect();
			}
			break;
		}
		case GC.NetworkMessage.DISCONNECTED:			// connection closed
			// The connection is already closed here, so the activity only finishes.
			finish();
			break;
		}
	}

	public void onTransformChanged(Matrix matrix)
	{
		// Takes visible effect once the first touch has switched the view to MATRIX scaling.
		_canvas.setImageMatrix(matrix);
	}
}
