/*
 * Top-level tab screen with a site-list tab and a notification tab. On creation it resets the GCM
 * counter, sets the sender id from resources and registers this device. It forwards lifecycle
 * events to IMonApplication: resume marks the app foreground, stop lets the app decide keep-alive
 * from process importance, and a finishing destroy runs the app's cleanup.
 */
package kr.bratato.iMon1;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TabHost;

public class MainActivity extends TabActivity implements IApplicationListener {
	
	/**
	 * Static state shared with other classes; _activity holds the most recently created instance.
	 */
	public static MainScreen mode = MainScreen.Main_SiteMode;
	public static Activity _activity = null; 
	
	private IMonApplication _app;
	
	private TabHost _tabHost;
	
	public enum MainScreen {
		Main_SiteMode, Main_NotificationMode,
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_activity = this;
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.mainactivity);
        
        // The cast requires the manifest to declare IMonApplication as the application class.
        _app = (IMonApplication) getApplication();
        Resources res = getResources();
        
        GCMIntentService.resetCount();
        GCMInfomation.getInstance().setSenderId(res.getString(R.string.app_gcm_senderid));
        GCMRegister gcmRegist = GCMRegister.getInstance();
        gcmRegist.register(this);
  
        Intent intent;
		
		// Initialize a TabSpec for each tab and add it     
		_tabHost = getTabHost();
		
		// first tab : site list
		intent = new Intent(this, SiteListActivity.class);
		_tabHost.addTab(
			_tabHost.newTabSpec(res.getString(R.string.tag_site))
				.setIndicator(res.getString(R.string.indicator_site), res.getDrawable(R.drawable.ic_tab_sitelist))
				.setContent(intent)
		);
		
		// second tab : notification
		intent = new Intent(this, NotificationActivity.class);		
		_tabHost.addTab(
			_tabHost.newTabSpec(res.getString(R.string.tag_notification))
				.setIndicator(res.getString(R.string.indicator_notification), res.getDrawable(R.drawable.ic_tab_event))
				.setContent(intent)
		);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		_app.activityDidComeToForeground();

		// clear any pressed state left on the tab views
		for (int i = 0; i < _tabHost.getTabWidget().getTabCount(); ++i) {
			_tabHost.getTabWidget().getChildTabViewAt(i).setPressed(false);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode , KeyEvent event){
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		_app.activityDidGoToBackground();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isFinishing() separates a real exit from destruction for a configuration change, so
		// shared app state survives rotation.
		if (isFinishing()) {
			_app.cleanup();
		}
	}

	@Override
	public void onInitialized() {
	}
}
