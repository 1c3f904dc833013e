/*
 * Shows the live-monitoring screen for one site as three tabs (camera list, event list and alarm
 * list), and closes the screen when the live connection drops. onCreate registers the activity as
 * the live service's network listener, and onDestroy removes it, so onReceiveMessage receives
 * messages for the whole lifetime of the activity. The back key never leaves the screen directly.
 * It opens a confirmation dialog, and that dialog's disconnect button asks ConnectionManager to
 * disconnect and then finishes. onResume and onStop report foreground and background changes to
 * the application object.
 */
package kr.bratato.iMon1.live;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TabHost;

import kr.bratato.iMon1.ConnectionManager;
import kr.bratato.iMon1.GC;
import kr.bratato.iMon1.IMonApplication;
import kr.bratato.iMon1.R;
import kr.bratato.iMon1.Site;
import kr.bratato.iMon1.networkservice.INetworkListener;

/* 
 * CameraList / EventList / AlarmList 를 관리한다.
 * LiveService 에서 연결이 끊어지면 이 화면을 종료한다.
 */
public class LiveClientActivity extends TabActivity implements INetworkListener
{
	// variable
	private Resources _res;
    private IMonApplication _app;
    
    // view
    private Site _site;
    private TabHost _tabHost;
    
    
    // const
    private static final int DISCONNECT_DIALOG 	= 0;


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    // Window features must be requested before setContentView, because the framework throws if
	    // this call comes after the content is set.
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 	// spinner 스타일 대기창을 위해 필요. setProgressBarIndeterminateVisibility 함수 작동위해 필요
	    setContentView(R.layout.logonactivity);

	    _res = getResources();
	    _app = (IMonApplication)getApplication();
	    // This pairs with removeListener in onDestroy, and until then a DISCONNECTED message from
	    // the live service finishes this screen through onReceiveMessage.
	    _app.liveService().setListener(this);
	    
		// The caller must put a Site under the "site" extra, because the title line below reads
		// its name straight away.
		_site = (Site) getIntent().getSerializableExtra("site");
		setTitle(_site.name); // 사이트 제목 표시
		
		Resources res = getResources(); // Resource object to get Drawables
		_tabHost = getTabHost();  // The activity TabHost
		TabHost.TabSpec spec;  // Reusable TabSpec for each tab
		Intent intent;  // Reusable Intent for each tab
		
		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent(this, CameraListActivity.class);
		// Only the camera tab receives the site; the event and alarm tab intents carry no extras.
		intent.putExtra("site", _site);
		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = _tabHost.newTabSpec(res.getString(R.string.tag_cameraList))
					  .setIndicator(res.getString(R.string.indicator_cameraList), res.getDrawable(R.drawable.ic_tab_camera))
					  .setContent(intent);
		_tabHost.addTab(spec);
		
		// Do the same for the other tabs
		intent = new Intent(this, EventListActivity.class);
		spec = _tabHost.newTabSpec(res.getString(R.string.tag_eventList))
					  .setIndicator(res.getString(R.string.indicator_eventList), res.getDrawable(R.drawable.ic_tab_event))
					  .setContent(intent);
		_tabHost.addTab(spec);
		
		intent = new Intent(this, AlarmListActivity.class);
		spec = _tabHost.newTabSpec(res.getString(R.string.tag_alarmList))
					  .setIndicator(res.getString(R.string.indicator_alarmList), res.getDrawable(R.drawable.ic_tab_alarm))
					  .setContent(intent);
		_tabHost.addTab(spec);
	}

    @Override
    protected void onResume()
    {
        super.onResume();
        // This is balanced by activityDidGoToBackground in onStop.
        _app.activityDidComeToForeground();

        /* 탭이 눌려있는 상태로 남아서 해제한다. */
        for (int i = 0; i < _tabHost.getTabWidget().getTabCount(); ++i) {
            _tabHost.getTabWidget().getChildTabViewAt(i).setPressed(false);
        }
    }

    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        // Any id other than DISCONNECT_DIALOG returns null.
        Dialog dialog = null;
    	switch(id) {
    	// With the showDialog API the dialog is built on first use and then reused, so the strings
    	// are read from _res only once.
    	case DISCONNECT_DIALOG:
            dialog = new AlertDialog.Builder(this)
            .setMessage(_res.getString(R.string.message_requestDisconnect))
            .setPositiveButton(_res.getString(R.string.button_disconnect), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Disconnect comes before finish; the cancel button has a null listener and
                	// only dismisses the dialog, which keeps the screen open.
                	ConnectionManager.getInstance().disconnect();
                	LiveClientActivity.this.finish();
                }
            })
            .setNegativeButton(_res.getString(R.string.button_cancel), null)
            .create();
    		break;
    	}
        return dialog;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        // Only the first BACK event opens the dialog, and auto-repeated events while the key is
        // held (repeat count above 0) go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // Returning true consumes BACK, so the activity is not finished by the framework; the
            // screen is left only through the dialog or a disconnect message.
            showDialog(DISCONNECT_DIALOG);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        _app.activityDidGoToBackground();
    }

    public void onReceiveMessage(Message msg) 
    {
    	switch(msg.what) {
    	// Every other message is ignored here.
    	case GC.NetworkMessage.DISCONNECTED: // live logout
    		finish();
        	break;
    	default:
    		break;
    	}
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// The listener is removed after super.onDestroy so the live service stops calling back
    	// into this finished screen.
    	_app.liveService().removeListener(this);
    }
}
