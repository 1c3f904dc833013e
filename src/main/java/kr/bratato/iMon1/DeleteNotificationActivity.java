/*
 * Shows the notifications passed in the intent as a multi-choice list and deletes the checked ones
 * from the notification database. The adapter's item id equals the row position. The delete
 * handler maps each checked position to the matching cursor row, read in reverse, to find the
 * stored id. The delete button is enabled only while at least one row is checked, and this is
 * rechecked after every click and after state restore. The activity finishes with RESULT_OK after
 * deleting or with RESULT_CANCELED on cancel.
 */
package kr.bratato.iMon1;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.bratato.network.live.EventListLiveQueryResult;

public class DeleteNotificationActivity extends Activity {
	private ArrayList<Notification> _notificationlist = null;
	private ListView _listNotifications;
	private NotificationListAdapter _adptListNotification;
	private Button _btnDelete;
	
	AdapterView.OnItemClickListener _listenerListNotificationsItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			ListView listNotifications = (ListView)parent;
			CheckedTextView ctvName = (CheckedTextView)view.findViewById(R.id.name);
			// Row views are recycled, so the check mark is set from the list's checked positions
			// rather than toggled.
			ctvName.setChecked(hasCheckedItem(position));
			_btnDelete.setEnabled(hasCheckedItems(listNotifications));
		};
	};
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.deletenotificationactivity);
		_listNotifications = ((ListView)findViewById(R.id.listNotifications));
		
		_listNotifications.setDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_bright));
		_btnDelete = (Button)findViewById(R.id.delete);
		
		// The caller must put an ArrayList of Notification under this key; the adapter keeps this
		// same list.
		_notificationlist = (ArrayList<Notification>) getIntent().getSerializableExtra("Notification List");
		
		_adptListNotification = new NotificationListAdapter(_notificationlist);
		_listNotifications.setAdapter(_adptListNotification);
		_listNotifications.setOnItemClickListener(_listenerListNotificationsItemClick);
		
		_btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SparseBooleanArray checkedItems = _listNotifications.getCheckedItemPositions();
				Cursor c = NotificationDBManager.getInstance().getAllNotifications();
				// The count is taken once before deleting, so every reverse mapping below uses the
				// same total.
				int notificationCount = NotificationDBManager.getInstance().getNotificationsCount();
				
				for (int j = 0; j < checkedItems.size(); j++) {
					int positionInList = checkedItems.keyAt(j);
					
					if (checkedItems.get(positionInList)) {
						long itemIdInList = _listNotifications.getItemIdAtPosition(positionInList);

						// the list shows notifications in reverse order of the cursor
						int position = (int)itemIdInList;
						// With 5 stored notifications, list position 0 maps to cursor row 4 and
						// position 4 maps to row 0.
						c.moveToPosition(notificationCount - position - 1);
						int notificationId = c.getInt(GC.NotificationDB.INDEX_ID);
		
						NotificationDBManager.getInstance().deleteNotification(notificationId);
					}
				}
				c.close();
				DeleteNotificationActivity.this.setResult(RESULT_OK);
				DeleteNotificationActivity.this.finish();
			}
		});
		
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeleteNotificationActivity.this.setResult(RESULT_CANCELED);
				DeleteNotificationActivity.this.finish();
			}
		});
	}
		/**
		 * The checked-positions array can also hold entries set to false, so the stored value is
		 * returned rather than mere presence. Positions without an entry count as unchecked.
		 */
		private boolean hasCheckedItem(int position) {
		SparseBooleanArray checkedItems = _listNotifications.getCheckedItemPositions();
				
		for (int j = 0; j < checkedItems.size(); j++) {
			if (checkedItems.keyAt(j) == position) {
				return checkedItems.get(checkedItems.keyAt(j));
			}
		}
		return false;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list restores its checked positions, so the button state is recomputed from them.
		_btnDelete.setEnabled(hasCheckedItems(_listNotifications));
	}
	
	/**
	 * Returns true as soon as any stored entry is checked; an empty array gives false.
	 */
	private boolean hasCheckedItems(ListView listNotifications) {
		SparseBooleanArray checkedItems = listNotifications.getCheckedItemPositions();
		for (int j = 0; j < checkedItems.size(); j++) {
			if (checkedItems.get(checkedItems.keyAt(j))) {
				Log.v("App", "DeleteSiteList has some checked items!");
				return true;
			}
		}
		Log.v("App", "DeleteSiteList doesn't have any checked item");
		return false;
	}
	private class NotificationListAdapter extends BaseAdapter {
		private LayoutInflater _inflater = getLayoutInflater();
		private Resources _res = getResources();
		private List<Notification> _list = null;
		
		public NotificationListAdapter(List<Notification> listNotification) {
			_list = listNotification;
		}
		
		@Override
		public int getCount() {
			return _list.size();
		}

		@Override
		public Object getItem(int position) {
			return _list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position itself; the delete handler relies on this to locate the
			// cursor row.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and only its contents are rewritten.
			if (convertView == null) {
				convertView = _inflater.inflate(R.layout.notificationdelete, null);
			}
			
			final Notification notification = _list.get(position);
			
			ImageView ivIcon = (ImageView)convertView.findViewById(R.id.icon);
			ivIcon.setImageDrawable(_res.getDrawable(IMonApplication.drawableByEventListType(notification.type)));
			
			CheckedTextView ctvName = (CheckedTextView)convertView.findViewById(R.id.name);
			ctvName.setText(getName(notification.type, notification.channel));
			ctvName.setChecked(hasCheckedItem(position));
			
			TextView tvDate = (TextView)convertView.findViewById(R.id.date);
			// The date line shows the notification name in brackets followed by its date and time.
			tvDate.setText("[" + notification.name + "]" + notification.datetime);
			return convertView;
		}
		
		// event types 1, 2 and 4 are per channel and get the channel number appended
		private String getName(int type, int channel) {
			// Channel numbers are shown one-based with two digits, so channel 0 becomes 01 after
			// the event name.
			return (type == EventListLiveQueryResult.SENSOR ||
					type == EventListLiveQueryResult.MOTION ||
							type == EventListLiveQueryResult.VIDEOLOSS) ? 
					String.format("%s %02d", EventListLiveQueryResult.eventListName(type), channel + 1) : 
						EventListLiveQueryResult.eventListName(type);
		}
	}
}
