/*
 * Lets the user choose which cameras and event types to search on a fixed date, and returns them
 * to the caller as "CameraMask" and "EventMask" extras. Both masks start fully set: every camera
 * the playback service counts, and MaskTypeAll for events. A three-row list shows the date, the
 * cameras and the event-type icons, and tapping the camera or event row opens a lazily built
 * selection dialog seeded with the current mask. The dialog callbacks copy their choice into the
 * same mask objects and refresh the list. Search returns RESULT_OK with both masks, Cancel returns
 * RESULT_CANCELED, and a DISCONNECTED message closes the screen.
 */
package kr.bratato.iMon1.playback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import kr.bratato.base.Assertion;
import kr.bratato.base.BitMask32;
import kr.bratato.base.Date;
import kr.bratato.iMon1.GC;
import kr.bratato.iMon1.IMonApplication;
import kr.bratato.iMon1.R;
import kr.bratato.iMon1.networkservice.INetworkListener;
import kr.bratato.network.playback.EventMask;

public class EventSearchActivity extends Activity implements INetworkListener {
	
	/**
	 * Ids for showDialog and onCreateDialog; they must differ because the activity keeps one
	 * managed dialog per id.
	 */
	private static final int CAMERA_MASK_DIALOG = 0;
	private static final int EVENT_TYPE_DIALOG = 1;
	
	private SelectCameraMaskDialog _selectCameraMaskDialog;
	private SelectEventTypeDialog _selectEventTypeDialog;
	
	private IMonApplication _app;
	
	/**
	 * Both mask objects live as long as the activity. The callbacks reset them and OR into them
	 * instead of replacing the references, so the adapter and the result always see the current
	 * selection.
	 */
	private BitMask32 _cameraMask;
	private EventMask _eventMask;
	
	private Date _date;
	
	private ListView _contents;
	private ContentsAdapter _adptContents;
	
	private class ContentsAdapter extends BaseAdapter {
		
		/**
		 * Each of the three rows has its own layout, so a recycled view is reused only if it
		 * contains this row's marker view (contentDate here).
		 */
		private View getContentViewDate(View convertView) {
			if (convertView == null || convertView.findViewById(R.id.contentDate) == null) {
				LayoutInflater li = getLayoutInflater();
				convertView = li.inflate(R.layout.eventsearch_date, null);
				convertView.setFocusable(true);
			}
			
			TextView textView = (TextView)convertView.findViewById(R.id.date);
			textView.setText(_date.toLocalizedString(getApplicationContext()));
			
			return convertView;
		}
		
		private View getContentViewCamera(View convertView) {
			if (convertView == null || convertView.findViewById(R.id.contentCamera) == null) {
				LayoutInflater li = getLayoutInflater();
				convertView = li.inflate(R.layout.eventsearch_camera, null);
			}
			
			TextView textView = (TextView)convertView.findViewById(R.id.camera);
			textView.setText(_cameraMask.toReadableString());
			
			return convertView;
		}
		
		/**
		 * Rebuilds the icon strip from scratch, adding one icon for each type the mask sets and
		 * skipping MaskTypeUnknown and MaskTypeAll.
		 */
		private void setEventTypeIconsByEventMask(EventMask eventMask, LinearLayout layout) {
			ImageView icon;
			
			// Clearing first matters because a recycled row still holds the icons from its
			// previous bind.
			layout.removeAllViews();
			
			for (EventMask.EventMaskType type : EventMask.EventMaskType.values()) {
				if (type == EventMask.EventMaskType.MaskTypeUnknown ||
						type == EventMask.EventMaskType.MaskTypeAll)
					continue;
				
				if (eventMask.isEventMaskSet(type)) {
					icon = getViewEventTypeImage(IMonApplication.drawableByEventMaskType(type));
					layout.addView(icon);
				}
			}
		}
		
		private View getContentViewEventType(View convertView) {
			if (convertView == null || convertView.findViewById(R.id.contentEventType) == null) {
				LayoutInflater li = getLayoutInflater();
				convertView = li.inflate(R.layout.eventsearch_eventtype, null);
			}
			
			LinearLayout events = (LinearLayout)convertView.findViewById(R.id.events);
			setEventTypeIconsByEventMask(_eventMask, events);
			
			return convertView;
		}
		
		private ImageView getViewEventTypeImage(int drawableId) {
			Drawable drawable = getResources().getDrawable(drawableId);
			
			ImageView result = new ImageView(EventSearchActivity.this);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			result.setLayoutParams(params);
			result.setImageDrawable(drawable);
			
			return result;
		}

		@Override
		public int getCount() {
			// Fixed rows: 0 is the date, 1 the cameras, 2 the event types. Both getView and
			// OnContentClickListener depend on these positions.
			return 3;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result;
			
			switch (position) {
			case 0:
				result = getContentViewDate(convertView);
				break;
			case 1:
				result = getContentViewCamera(convertView);
				break;
			case 2:
				result = getContentViewEventType(convertView);
				break;
			default:
				Assertion.assertFail();
				result = null;
			}
			
			return result;
		}
	}
	
	private class OnContentClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// The date row (position 0) has no action, since the date is fixed by the caller.
			switch (position) {
			case 1:
				// The dialog is seeded with the current mask before showDialog, because
				// onCreateDialog runs only on the first show and later shows reuse the same
				// dialog.
				selectCameraMaskDialog().setCameraMask(_cameraMask);
				EventSearchActivity.this.showDialog(CAMERA_MASK_DIALOG);
				break;
				
			case 2:
				selectEventTypeDialog().setEventTypeMask(_eventMask);
				EventSearchActivity.this.showDialog(EVENT_TYPE_DIALOG);
				break;
			}
		}
	}
	
	private void initMasks() {
		_cameraMask = new BitMask32();
		// e.g. a cameraCount of 4 sets bits 0–3, and all higher bits stay clear.
		for (int i = 0; i < _app.playbackService().cameraCount(); i++)
			_cameraMask.set(i);
		
		_eventMask = new EventMask();
		// Starts with all event types selected, so the event row initially shows an icon for each
		// type that isEventMaskSet reports.
		_eventMask.setEventMask(EventMask.EventMaskType.MaskTypeAll);
	}
	
	private void initButtons() {
		Button btnOK = (Button)findViewById(R.id.buttonSearch);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("CameraMask", _cameraMask);
				data.putExtra("EventMask", _eventMask);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		
		Button btnCancel = (Button)findViewById(R.id.buttonCancel); 
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	private SelectCameraMaskDialog selectCameraMaskDialog() {
		if (_selectCameraMaskDialog == null) {
			// Built once and then reused, so cameraCount is read only when the dialog is first
			// needed.
			_selectCameraMaskDialog = new SelectCameraMaskDialog(this, _app.playbackService().cameraCount(), new SelectCameraMaskDialog.OnCameraMaskSelectListener() {
				@Override
				public void cameraMaskSelected(BitMask32 cameraMask) {
					// resetAll followed by or copies the dialog's mask into the existing object,
					// keeping the reference that the adapter and the Search result use.
					_cameraMask.resetAll();
					_cameraMask.or(cameraMask);
					_adptContents.notifyDataSetChanged();
				}
			});
		}
		
		return _selectCameraMaskDialog;
	}

	private SelectEventTypeDialog selectEventTypeDialog() {
		if (_selectEventTypeDialog == null) {
			_selectEventTypeDialog = new SelectEventTypeDialog(this, new SelectEventTypeDialog.OnEventTypeSelectListener() {
				@Override
				public void eventTypeSelected(EventMask eventMask) {
					_eventMask.resetAll();
					_eventMask.or(eventMask);
					_adptContents.notifyDataSetChanged();
				}
			});
		}
		
		return _selectEventTypeDialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eventsearchactivity);		
		setTitle(getResources().getString(R.string.title_eventSearch));
		
        _app = (IMonApplication)getApplication();
        _date = (Date)getIntent().getSerializableExtra("SelectedDate");
        
        // Registered so that a DISCONNECTED message finishes this screen. _app must be set before
        // initMasks, which reads cameraCount.
        _app.playbackService().setListener(this);

        initMasks();
        
        _contents = (ListView)findViewById(R.id.contents);
		_adptContents = new ContentsAdapter();
		_contents.setAdapter(_adptContents);
		_contents.setOnItemClickListener(new OnContentClickListener());
		
		initButtons();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	    _app.activityDidComeToForeground();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	    _app.activityDidGoToBackground();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		_app.playbackService().removeListener(this);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog result = null;
		
		// Returns the same lazily built dialog objects that the click listener seeded, so the
		// managed dialog Android shows holds the current mask.
		if (id == CAMERA_MASK_DIALOG)
			result = selectCameraMaskDialog();
		else if (id == EVENT_TYPE_DIALOG)
			result = selectEventTypeDialog();
		else
			Assertion.assertFail();
		
		return result;
	}

	@Override
	public void onReceiveMessage(Message msg) {
		switch (msg.what) {
    	case GC.NetworkMessage.DISCONNECTED:
    		finish();
    		break;
    	}	
	}

}
