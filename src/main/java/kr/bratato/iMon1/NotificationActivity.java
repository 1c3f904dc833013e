/*
 * Collects recent event notifications from each saved site that has push notification switched on,
 * merges them with the ones stored on the device, and shows them in a list from which the user can
 * connect to a site. update() queues the enabled sites, then getNotificationData() contacts them
 * one after another in live mode; each login asks for recent events, and a reply, a failure or a
 * missing GCM support all lead back to getNotificationData() for the next site. When the queue is
 * empty a background thread merges fetched items with stored ones, rewrites the store if anything
 * arrived, and posts to _handler, which rebuilds the list and closes the wait dialog.
 * _normalConnect tells the shared connection callbacks whether a connection came from this
 * automatic fetch or from the user tapping a row.
 */
package kr.bratato.iMon1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.bratato.base.Assertion;
import kr.bratato.base.Base64;
import kr.bratato.iMon1.live.LiveClientActivity;
import kr.bratato.iMon1.networkservice.INetworkListener;
import kr.bratato.iMon1.networkservice.NetworkService;
import kr.bratato.iMon1.playback.CalendarActivity;
import kr.bratato.iMon1.setup.SetupActivity;
import kr.bratato.network.NetworkClient;
import kr.bratato.network.SamsungIPolisClient;
import kr.bratato.network.live.EventListLiveQueryResult;

public class NotificationActivity extends Activity implements
		IApplicationListener, ConnectionManager.IConnectionManagerListener, INetworkListener {

	/**
	 * Upper bound on items held in _notificationlist, applied both when merging a fetched reply
	 * and when topping up from the store.
	 */
	private static final int MAX_NOTIFICATION_COUNT = 300;
	private Resources _res;
	private ListView _listNotification;
	private NotificationListAdapter _adptListNotification = null;
	private IMonApplication _app;
	private ProgressDialog _waitDialog;
	/**
	 * Index of the chosen connection mode, compared against NetworkService.Type ordinals; the
	 * automatic fetch resets it to Live, and the connect dialog preselects whatever value it last
	 * held.
	 */
	private int _connectMode = 0;
	/**
	 * True while the connection was started by tapping a row; false during the automatic fetch
	 * started by update(). The connection callbacks branch on it.
	 */
	private boolean _normalConnect = false;
	/**
	 * Site being queried by the automatic fetch; putNotification() and the failure toast read its
	 * fields.
	 */
	private Site _lastNotificationSite = null;
	private Site _lastSelectedSite = null;
	private int _lastSelectedSiteIndex;
	/**
	 * Queue of sites still to query; getNotificationData() takes from the front until it is empty.
	 */
	private ArrayList<Site> _notificationSite = new ArrayList<Site>();
	/**
	 * Newest-first list built by fetch and merge; the adapter only ever gets a copy of it.
	 */
	private ArrayList<Notification> _notificationlist = new ArrayList<Notification>(MAX_NOTIFICATION_COUNT);

	/**
	 * Receives the empty message posted at the end of NotificationRunnable, so the list is rebuilt
	 * on the thread that created the activity rather than on the worker thread.
	 */
	Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setInitView();
		}
	};

	private AdapterView.OnItemClickListener _listenerOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			_lastSelectedSiteIndex = position;

			Notification notification = (Notification)_adptListNotification.getItem(position);

			// Only connection details are copied from the tapped notification; its event type,
			// channel and time are not needed to connect.
			_lastSelectedSite = new Site();
			_lastSelectedSite.name = notification.name;
			_lastSelectedSite.address = notification.address;
			_lastSelectedSite.port = notification.port;
			_lastSelectedSite.username = notification.username;
			_lastSelectedSite.password = notification.password;

			// Marks this as a user connection, so loginSucceed() opens a screen instead of
			// querying events and a failure does not advance the fetch queue.
			_normalConnect = true;

			new AlertDialog.Builder(NotificationActivity.this)
			.setTitle(_res.getString(R.string.message_selectconnectmode))
			.setIcon(R.drawable.icon)
			.setSingleChoiceItems(ConnectModeString.getConnectModeString(), _connectMode, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_connectMode = which;
				}
			})
			.setPositiveButton(_res.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Shows the row's spinner before connecting; stopConnecting() hides it again
					// on success or failure.
					setNotificationListItemProgressVisibility(_lastSelectedSiteIndex);
					requestConnect(_lastSelectedSite);
				}
			})
			.setNegativeButton(_res.getString(R.string.button_cancel), null)
			.show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asks for the title bar spinner that onInitialized() later hides; it must come before
		// setContentView().
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.notificationactivity);

		_res = getResources();
		_listNotification = (ListView)findViewById(R.id.notificationlist);
		_listNotification.setDivider(_res.getDrawable(android.R.drawable.divider_horizontal_bright));
		_listNotification.setOnItemClickListener(_listenerOnItemClick);

		_app = (IMonApplication)getApplication();
		// Registers for network callbacks; onDestroy() removes this listener from the live,
		// playback and setup services.
		_app.networkService().setListener(this);
	}

	/**
	 * Starts a full refresh: shows a blocking wait dialog that only setInitView() dismisses,
	 * queues the enabled sites, empties the current list and starts the first query.
	 */
	private void update() {
		_waitDialog = ProgressDialog.show(this, "", "Please wait...", true);
		_normalConnect = false;

		int siteCount = SiteDBManager.getInstance().getSiteCount();
		if(siteCount > 0) {
			Cursor cursor = SiteDBManager.getInstance().getAllSites();
			if(cursor.moveToFirst()) {
				do {
					if(cursor.getInt(GC.SiteDB.INDEX_PUSHNOTIFICATION) == 1) {
						// 수신을 켜놓은 사이트만 등록 시작
						Site site = new Site();

						site.name = cursor.getString(GC.SiteDB.INDEX_NAME);
						site.address = cursor.getString(GC.SiteDB.INDEX_ADDRESS);
						site.port = cursor.getInt(GC.SiteDB.INDEX_PORT);

						site.autoLogin = (cursor.getInt(GC.SiteDB.INDEX_AUTOLOGIN) == 1);
						site.username = cursor.getString(GC.SiteDB.INDEX_USERNAME);
						try {
							// Stored passwords are Base64-encoded; if decoding fails the error is
							// only logged and password is left unassigned.
							site.password = new String(Base64.decode(cursor.getString(GC.SiteDB.INDEX_PASSWORD)));
						} catch (IOException e) {
							Log.v("App", e.toString());
						}
						site.pushnotification = (cursor.getInt(GC.SiteDB.INDEX_PUSHNOTIFICATION) == 1);

						_notificationSite.add(site);
					}
				} while(cursor.moveToNext());
			}
			cursor.close();
		}
		
		// Emptied before fetching so items from an earlier refresh are not merged twice; the
		// adapter keeps showing its own copy until setInitView() replaces it.
		if(!_notificationlist.isEmpty())
			_notificationlist.clear();
		
		getNotificationData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Refreshes only when arriving from the site screen, switching the shared mode first so a
		// resume while the mode is still notification mode skips the refresh.
		if (MainActivity.mode == MainActivity.MainScreen.Main_SiteMode) {
			MainActivity.mode = MainActivity.MainScreen.Main_NotificationMode;
			update();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// A deletion that returns RESULT_OK triggers a full refresh, which re-reads the store.
		case GC.RequestCode.DELETE_NOTIFICATION:
			if(resultCode == RESULT_OK) {
				update();
			}
			break;
		}
	}

	/**
	 * Drives the fetch loop: each call handles one site and the callbacks call it again, so sites
	 * are contacted one after another. With an empty queue, the merge runs on a new thread
	 * instead.
	 */
	private void getNotificationData() {
		if (_notificationSite != null && !_notificationSite.isEmpty()) {
			_lastNotificationSite = _notificationSite.remove(0);
			// Notification queries always use the live service, whatever mode was last picked in
			// the dialog.
			_connectMode = NetworkService.Type.Live.ordinal(); // Live 모드
			requestConnect(_lastNotificationSite);
		} else {
			NotificationRunnable nRunnable = new NotificationRunnable();
			Thread nThread = new Thread(nRunnable);
			nThread.start();
		}
	}

	private void setNotificationListItemProgressVisibility(final int pos) {
		// Ignores positions outside the adapter's current rows.
		if(pos >= 0 && pos < _adptListNotification.getCount()) {
			_adptListNotification.setConnectingIndicator(pos);
		}
	}

	private void cleanupNotificationListItemProgress() {
		if(_adptListNotification != null) {
			_adptListNotification.cleanupConnectingIndicator();
		}
	}

	/**
	 * Maps _connectMode to a service type and port, then connects through ConnectionManager, whose
	 * results arrive in loginSucceed() and disconnected().
	 */
	private void requestConnect(final Site site) {
		ConnectionManager.getInstance().init(_app.networkService(), this);

		NetworkService.Type nt = NetworkService.Type.Live;
		if(_connectMode == NetworkService.Type.Playback.ordinal()) {
			nt = NetworkService.Type.Playback;
		} else if(_connectMode == NetworkService.Type.Setup.ordinal()) {
			nt = NetworkService.Type.Setup;
		}

		int port = site.port;
		// Each service uses a port next to the saved one: with a saved port of 5000, live uses
		// 5000, playback 5001 and setup 5002.
		if(_connectMode == NetworkService.Type.Playback.ordinal()) {
			port++;
		} else if(_connectMode == NetworkService.Type.Setup.ordinal()) {
			port += 2;
		}

		// An Unknown mode makes no connection, so no callback follows.
		if(_connectMode != NetworkService.Type.Unknown.ordinal()) {
			String address = site.address;
			// On a lookup failure a toast is shown and no connection is attempted; the automatic
			// fetch goes on to the next site.
			if(site.address.indexOf(".") == -1) {
				// Host name without dots: resolve it through the iPolis service
				SamsungIPolisClient client = new SamsungIPolisClient();
				try {
	    			address = client.query(site.address);
	    		} catch (IOException e) {
	    			String errStr = getResources().getString(R.string.message_unknownHost);
					Toast.makeText(this, errStr, Toast.LENGTH_SHORT).show();
					stopConnecting();
					// Only the automatic fetch moves on to the next site; a user connection just
					// stops.
					if(!_normalConnect)
						getNotificationData();
	    			return;
	    		}
			}
			ConnectionManager.getInstance().connect(
					this, nt, address, port,
					site.username, site.password
			);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.notification, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Delete is enabled only when the list view has at least one row.
		boolean hasNotifications = _listNotification.getCount() > 0;

		MenuItem miDeleteNotification = menu.findItem(R.id.notificationdelete);
		miDeleteNotification.setEnabled(hasNotifications);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch(item.getItemId()) {
		case R.id.notificationdelete:
		{
			Intent intent = new Intent(this, DeleteNotificationActivity.class);
			// Hands the current list to the delete screen, whose RESULT_OK is handled in
			// onActivityResult().
			intent.putExtra("Notification List", _notificationlist);
			startActivityForResult(intent, GC.RequestCode.DELETE_NOTIFICATION);
		}
			break;
		case R.id.notificationsettings:
			startActivity(new Intent(this, NotificationSettingsActivity.class));
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	// IConnectionManagerListener interface

	@Override
	public void loginSucceed(NetworkService.Type type) {
		if(_normalConnect) {
			Intent intent = null;

			switch(type) {
			case Live:
				intent = new Intent(this, LiveClientActivity.class);
				if(_lastSelectedSite!=null) {
					Log.d("App", String.format("LiveClientActivity launched for : %s", _lastSelectedSite.address));
				} else {
					Log.d("App", "LiveClientActivity launched for 'null' site!");
					return;
				}
				break;

			case Playback:
				intent = new Intent(this, CalendarActivity.class);
				break;

			case Setup:
				// Setup opens nothing here; its screen starts when the SETUP_OSD_SIZE message
				// reaches onReceiveMessage().
				return;

			default:
				Assertion.assertFail();
				break;
			}

			// _lastSelectedSite carries the connection details copied from the tapped row.
			intent.putExtra("site", _lastSelectedSite);
			startActivityForResult(intent, GC.RequestCode.SITE);

			stopConnecting();
		} else {
			switch(type) {
			case Live:
				if(GCMInfomation.getInstance().supportGcm()) {
					// The reply returns as EVENT_LIST_LIVE_QUERY_RESULT_RECEIVED in
					// onReceiveMessage(), which stores it and moves on.
					_app.liveService().sendRecentEventListQuery(GCMInfomation.getInstance().getRegistrationId());
				} else {
					// Without a registration id there is nothing to ask: go on to the next site.
					ConnectionManager.getInstance().disconnect();
					getNotificationData();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void disconnected(NetworkService.Type type, NetworkClient.DisconnectionReason reason, String errMsg) {
		String errStr;
		// A message supplied with the disconnect takes precedence over the text chosen from the
		// reason.
		if (errMsg != null) {
			errStr = errMsg;
		}
		else {
			switch (reason) {
			case DisconnectedByChannelFull:
			case DisconnectedByInvalidProtocol:
				errStr = getResources().getString(R.string.message_failedToConnect);
				break;

			case DisconnectedByUnknownUserName:
			case DisconnectedByPasswordMismatch:
			case DisconnectedByUnknownLoginFailReason:
				errStr = getResources().getString(R.string.message_failedToLogin);
				break;

			case DisconnectedByPermissionDenied:
				errStr = getResources().getString(R.string.message_permissionDenied);
				break;

			case DisconnectedBySocketError:
				errStr = getResources().getString(R.string.message_socketError);
				break;

			case DisconnectedByUnknownHost:
				errStr = getResources().getString(R.string.message_unknownHost);
				break;

			default:
				errStr = getResources().getString(R.string.message_disconnected);
			}
		}

		stopConnecting();

		// During the automatic fetch the toast names the failed site and the loop continues, so
		// one unreachable site does not stop the refresh.
		if(!_normalConnect) {
			Toast.makeText(this, "[" + _lastNotificationSite.name + "] " + errStr, Toast.LENGTH_SHORT).show();
			getNotificationData();
		} else {
			Toast.makeText(this, errStr, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDestroy() {
		_app.liveService().removeListener(this);
		_app.playbackService().removeListener(this);
		_app.setupService().removeListener(this);
		super.onDestroy();
	}

	// IApplicationListener interface

	@Override
	public void onInitialized() {
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onReceiveMessage(Message msg) {
		// NotificationActivity UI 상의 message 처리
		if(msg.what == GC.NetworkMessage.SETUP_OSD_SIZE) {
			// SETUP_OSD_SIZE opens setup only while the shared mode says this screen is active.
			if(MainActivity.mode == MainActivity.MainScreen.Main_NotificationMode)
				handleSetupOSDSizeMessage(msg);
		} else if(msg.what == GC.NetworkMessage.EVENT_LIST_LIVE_QUERY_RESULT_RECEIVED) {
			EventListLiveQueryResult res = (EventListLiveQueryResult)msg.obj;
			putNotification(res);
			// Each reply closes its connection before getNotificationData() connects to the next
			// site.
			ConnectionManager.getInstance().disconnect();
			getNotificationData();
		}
	}

	private void handleSetupOSDSizeMessage(Message msg) {
		Intent intent = new Intent(this, SetupActivity.class);
		intent.putExtra("Width", msg.arg1);
		intent.putExtra("Height", msg.arg2);
		intent.putExtra("site", _lastSelectedSite);

		startActivity(intent);

		stopConnecting();
	}

	/**
	 * Prepends each reply item, so the last item of the reply ends up first; only the last
	 * MAX_NOTIFICATION_COUNT items are taken. With 350 items, start is 50 and items 50 to 349 are
	 * added, item 349 landing at index 0.
	 */
	private void putNotification(EventListLiveQueryResult res) {
		int start = 0;
		int res_cnt = res._itemCount;

		if(res_cnt > MAX_NOTIFICATION_COUNT) {
			start = res_cnt - MAX_NOTIFICATION_COUNT;
		}

		for(int i=start; i<res_cnt; i++) {
			Notification notification = new Notification();

			notification.name = _lastNotificationSite.name;
			notification.type = res._item.get(i).type;
			notification.channel = res._item.get(i).channel;
			notification.datetime = res._item.get(i).dateTime.toString();
			notification.address = _lastNotificationSite.address;
			notification.port = _lastNotificationSite.port;
			notification.username = _lastNotificationSite.username;
			notification.password = _lastNotificationSite.password;

			// When full, the item at the end is dropped before inserting at the front, keeping the
			// size at most MAX_NOTIFICATION_COUNT.
			if(_notificationlist.size() >= MAX_NOTIFICATION_COUNT) {
				_notificationlist.remove(MAX_NOTIFICATION_COUNT-1);
			}
			_notificationlist.add(0, notification);
		}
	}

	/**
	 * Runs off the main thread once the site queue is empty: stored items are appended after
	 * fetched ones, and the store is rewritten only when something was fetched.
	 */
	class NotificationRunnable implements Runnable {
		public void run() {
        	// Checked before readNotification() appends stored items, since afterwards the list is
        	// non-empty whenever the store has rows.
        	boolean newRecive = hasNewNotifications();

        	readNotification();

        	if(newRecive) {
	        	// Replacing the whole table with the merged list keeps the store at most
	        	// MAX_NOTIFICATION_COUNT items.
	        	deleteNotificationAll();
	        	writeNotification();
        	}

            _handler.sendEmptyMessage(0);
		}
	}

	// Private methods
	private boolean hasNewNotifications() {
		boolean newReceive = false;
		if(_notificationlist.size() > 0)
			newReceive = true;
		return newReceive;
	}

	private void readNotification() {
		// Fills only the space left after fetched items: with 120 fetched, up to 180 stored rows
		// are read; with 300 or more, none.
		int range = 0;

		if (_notificationlist.size() >= MAX_NOTIFICATION_COUNT)
			range = 0;
		else
			range = MAX_NOTIFICATION_COUNT - _notificationlist.size();

		Cursor cursor = NotificationDBManager.getInstance().getAllNotifications();
		// Reads from the last row backwards because writeNotification() inserts oldest first; an
		// empty table skips the loop.
		if (cursor.moveToLast()) {
			for (int i = 0; i < range   ; i++) {
				Notification notification = new Notification();

				notification.name = cursor.getString(GC.NotificationDB.INDEX_NAME);
				notification.type = cursor.getInt(GC.NotificationDB.INDEX_TYPE);
				notification.channel = cursor.getInt(GC.NotificationDB.INDEX_CHANNEL);
				notification.datetime = cursor.getString(GC.NotificationDB.INDEX_DATETIME);
				notification.address = cursor.getString(GC.NotificationDB.INDEX_ADDRESS);
				notification.port = cursor.getInt(GC.NotificationDB.INDEX_PORT);
				notification.username = cursor.getString(GC.NotificationDB.INDEX_USERNAME);
				try {
					notification.password = new String(Base64.decode(cursor.getString(GC.NotificationDB.INDEX_PASSWORD)));
				} catch (IOException e) {
					e.printStackTrace();
				}

				_notificationlist.add(notification);
				// Stops early once the first row has been read.
				if (!cursor.moveToPrevious())
					break;
			}
		}
		cursor.close();
	}

	private void writeNotification() {
		// Inserts from the end of the list so the oldest item gets the lowest _id and the newest
		// the highest, matching how readNotification() walks backwards.
		for (int i = _notificationlist.size(); i > 0; i--) {
			NotificationDBManager.getInstance().addNotification(
					_notificationlist.get(i-1));
		}
	}

	private void deleteNotificationAll() {
		NotificationDBManager.getInstance().deleteNotificationAll();
	}

	private void stopConnecting() {
		cleanupNotificationListItemProgress();
	}

	private void setInitView() {
    	// The adapter keeps its own copy, so the fetch and merge of a later update never change
    	// the list that the list view shows.
    	if(_adptListNotification == null) {
    		_adptListNotification = new NotificationListAdapter(new ArrayList<Notification>(_notificationlist));
    		_listNotification.setAdapter(_adptListNotification);
    	} else {
    		_adptListNotification._list = new ArrayList<Notification>(_notificationlist);
    		_adptListNotification.notifyDataSetChanged();
    	}

    	// Needs the dialog created in update(); this is only reached through the fetch started
    	// there.
    	_waitDialog.dismiss();
	}

	private class NotificationListAdapter extends BaseAdapter {

		private LayoutInflater _inflater = getLayoutInflater();
		private Resources _res = getResources();
		private List<Notification> _list;
		/**
		 * Row showing the connecting spinner; -1 means none.
		 */
		private int _connectingSiteIndex = -1;

		public NotificationListAdapter(List<Notification> list) {
			_list = list;
		}

		@Override
		public int getCount() {
			return _list.size();
		}

		@Override
		public Object getItem(int index) {
			return _list.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates if needed
			View view = convertView;
			// Reuses the recycled row view when the list view passes one in.
			if (view == null) {
				view = _inflater.inflate(R.layout.notification, null);
			}

			// Fills data
			Notification notification = _list.get(position);

			// Icon
			ImageView ivIcon = (ImageView)view.findViewById(R.id.icon);
			ivIcon.setImageDrawable(_res.getDrawable(IMonApplication.drawableByEventListType(notification.type)));

			TextView tvName = (TextView)view.findViewById(R.id.name);
			tvName.setText(getName(notification.type, notification.channel));

			TextView tvDate = (TextView)view.findViewById(R.id.date);
			tvDate.setText("[" + notification.name + "]" + notification.datetime);

			final ProgressBar pbProgress = (ProgressBar)view.findViewById(R.id.progress);
			// Every row's visibility is set, since a recycled view may still show a spinner from
			// another position.
			if(position == _connectingSiteIndex) {
				pbProgress.setVisibility(View.VISIBLE);
			} else {
				pbProgress.setVisibility(View.INVISIBLE);
			}

			return view;
		}

		/**
		 * Channel events show a 1-based two-digit channel: channel 0 becomes 01 and channel 11
		 * becomes 12.
		 */
		private String getName(int type, int channel) {
			// Channel-related event types also show the channel number
			switch(type) {
			case EventListLiveQueryResult.SENSOR:
			case EventListLiveQueryResult.MOTION:
			case EventListLiveQueryResult.VIDEOLOSS:
				return String.format("%s %02d",
						EventListLiveQueryResult.eventListName(type),
						(channel + 1));
			default:
				return EventListLiveQueryResult.eventListName(type);
			}
		}

		/**
		 * notifyDataSetChanged() redraws the rows so the spinner moves at once.
		 */
		public void setConnectingIndicator(int position) {
			_connectingSiteIndex = position;
			notifyDataSetChanged();
		}

		public void cleanupConnectingIndicator() {
			_connectingSiteIndex = -1;
			notifyDataSetChanged();
		}
	}
}
