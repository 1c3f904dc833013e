/*
 * Shows the recorded events for one site and date, and starts playback at the event the user taps.
 * onCreate reads the "site" and "SelectedDate" extras, registers the activity as the playback
 * service's network listener and requests the first page. Replies arrive through onReceiveMessage,
 * which refreshes an adapter that reads the service's event list directly. While more events
 * remain, the adapter adds a trailing load-more row with id -1, and tapping it requests the next
 * page. Tapping an event sends a jump-to-position play request, and the PLAYBACK_STARTED reply
 * opens the stream player; the search menu's result restarts the list filtered by camera and event
 * masks.
 */
package kr.bratato.iMon1.playback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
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
import android.widget.TextView;
import android.widget.Toast;

import kr.bratato.base.BitMask32;
import kr.bratato.base.Date;
import kr.bratato.iMon1.GC;
import kr.bratato.iMon1.IMonApplication;
import kr.bratato.iMon1.MediaStreamPlayer;
import kr.bratato.iMon1.R;
import kr.bratato.iMon1.Site;
import kr.bratato.iMon1.networkservice.INetworkListener;
import kr.bratato.media.MediaFrame;
import kr.bratato.network.playback.EventList;
import kr.bratato.network.playback.EventListElement;
import kr.bratato.network.playback.EventListRequest;
import kr.bratato.network.playback.EventMask;
import kr.bratato.network.playback.PlayRequest;

public class EventListActivity extends Activity implements INetworkListener {

	/**
	 * Page size passed to the initial, the filtered and the continued event list requests alike.
	 */
	private static final int MAX_REQUEST_EVENT_COUNT = 25;
	
	private IMonApplication _app;
	private Site _site;
	private Date _date;
	/**
	 * Set only by a tap on an event row; startPlayer checks and clears it, so a PLAYBACK_STARTED
	 * message without a pending tap opens nothing, and one tap opens the player at most once.
	 */
	private boolean _waitToStartPlayer = false;
	
	private ListView _events;
	private EventListAdapter _adptEvents;
	
	private class OnEventItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getItemId returns -1 only for the load-more row (position equal to the event count),
			// so a negative id means fetch the next page instead of playing.
			if (id < 0) {
				requestEventListMore();
			}
			else {
				// Event rows come first in the adapter, so the row position indexes the service's
				// event list directly.
				EventListElement event = _app.playbackService().events().get(position);
				
				_waitToStartPlayer = true;
				EventListActivity.this.setProgressBarIndeterminateVisibility(true);
				// The spinner stays on until startPlayer hides it after PLAYBACK_STARTED arrives.
				_app.playbackService().play(PlayRequest.playRequestJumpToPosition(event.mediaPosition(), event.mediaID()));
			}
		}
	}
	
	/**
	 * Runs for every PLAYBACK_STARTED message, but launches MediaStreamPlayer in playback mode on
	 * the frame's channel only when a tap is pending.
	 */
	private void startPlayer(MediaFrame mframe) {
		if (_waitToStartPlayer) {
			_waitToStartPlayer = false;
            Intent intent = new Intent(this, MediaStreamPlayer.class);
            intent.putExtra("SelectedCamera", mframe.channel());
            intent.putExtra("Mode", GC.Mode.Playback);
            startActivity(intent);
            
            // Hiding the spinner is posted to the application's main handler, so it runs on that
            // handler's thread after startActivity has been issued.
            _app.mainHandler().post(new Runnable() {
				@Override
				public void run() {
	                EventListActivity.this.setProgressBarIndeterminateVisibility(false);
				}
            });
		}
	}
	
	/**
	 * Rows are the service's current events plus, while hasMoreEvents is true, one load-more row.
	 * Nothing is cached here, so notifyDataSetChanged must follow every change to the service's
	 * list.
	 */
	private class EventListAdapter extends BaseAdapter {
		
		private String getName(EventMask.EventMaskType type, int eventID) {
			String name;
			
			// Gravity sensor and panic names are shown bare. Every other type adds the zero-based
			// eventID as a one-based two-digit number, e.g. eventID 4 shows as "<type name> 05".
			if (type == EventMask.EventMaskType.MaskTypeGravitySensor || type == EventMask.EventMaskType.MaskTypePanic) {
				name = EventMask.EventMaskType.eventTypeName(type);
			}
			else {
				name = String.format("%s %02d", EventMask.EventMaskType.eventTypeName(type), eventID + 1);
			}
			
			return name;
		}
		
		/**
		 * The list mixes two layouts without overriding getViewTypeCount, so a recycled view's
		 * kind is told apart by whether it contains the loadMore view.
		 */
		private boolean isViewLoadMore(View view) {
			return view.findViewById(R.id.loadMore) != null;
		}
		
		private View getViewLoadMore(View convertView) {
			View view;
			
			// A recycled event row cannot serve as the load-more row, so a fresh one is inflated.
			if (convertView == null || !isViewLoadMore(convertView)) {
				LayoutInflater li = getLayoutInflater(); 
				view = li.inflate(R.layout.loadmore, null);
			}
			else {
				view = convertView;
			}
			
			return view;
		}
		
		private View getViewEventItem(View convertView, EventListElement event) {
			View view;
			
			// The inverse check: only a recycled event row is reused, and a recycled load-more row
			// is replaced.
			if (convertView == null || isViewLoadMore(convertView)) {
				LayoutInflater li = getLayoutInflater(); 
				view = li.inflate(R.layout.event, null);
			}
			else {
				view = convertView;
			}
			
			ImageView imageView = (ImageView)view.findViewById(R.id.icon);
			imageView.setImageDrawable(getResources().getDrawable(IMonApplication.drawableByEventMaskType(event.type())));
			
			TextView textViewName = (TextView)view.findViewById(R.id.name);
			textViewName.setText(getName(event.type(), event.eventID()));
			
			TextView textViewDateTime = (TextView)view.findViewById(R.id.date);
			textViewDateTime.setText(event.dateTime().toLocalizedString(getApplicationContext()));
			
			return view;
		}
		
		@Override
		public int getCount() {
			// e.g. 25 loaded events with hasMoreEvents true gives 26 rows, the last being load
			// more.
			int result = _app.playbackService().events().size();
			
			if (_app.playbackService().hasMoreEvents())
				result++;
			
			return result;
		}

		@Override
		public Object getItem(int position) {
			// The load-more position yields null; getView never passes it to getViewEventItem
			// because it checks hasMoreEvents first.
			if (_app.playbackService().events().size() <= position)
				return null;
			else
				return _app.playbackService().events().get(position);
		}

		@Override
		public long getItemId(int position) {
			if (_app.playbackService().events().size() <= position)
				return -1;
			else
				return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The load-more row sits at index events().size(), which exists only while
			// hasMoreEvents is true.
			if ((_app.playbackService().hasMoreEvents() &&
					position == _app.playbackService().events().size()))
				return getViewLoadMore(convertView);
			else
				return getViewEventItem(convertView, (EventListElement)getItem(position));
		}
	}

	/**
	 * Initial unfiltered request for the date; the service's list is not cleared first.
	 */
	private void requestEventList(Date date) {
		_app.playbackService().requestEventList(new EventListRequest(date, MAX_REQUEST_EVENT_COUNT));
		setProgressBarIndeterminateVisibility(true);
	}
	
	private void requestEventList(Date date, BitMask32 cameraMask, EventMask eventMask) {
		// Clearing and refreshing before the request empties the view, so the old rows do not stay
		// visible while the filtered reply is pending.
		_app.playbackService().clearEventList();
		_adptEvents.notifyDataSetChanged();
		_app.playbackService().requestEventList(new EventListRequest(date, cameraMask, eventMask, MAX_REQUEST_EVENT_COUNT));
		setProgressBarIndeterminateVisibility(true);
	}
	
	private void requestEventListMore() {
		// Asks the service for another page of up to MAX_REQUEST_EVENT_COUNT events; the reply
		// arrives as another EVENT_LIST_RECEIVED message.
		_app.playbackService().requestEventListContinue(MAX_REQUEST_EVENT_COUNT, true);
		setProgressBarIndeterminateVisibility(true);
	}

	/**
	 * The adapter reads the service's own list, so a refresh is enough here. The toast depends
	 * only on the page just received, so it can appear even while earlier pages are still listed.
	 */
	private void handleEventListReceivedMessage(EventList eventList) {
		_adptEvents.notifyDataSetChanged();
		setProgressBarIndeterminateVisibility(false);
		
		if (eventList.events().size() == 0) {
			Toast.makeText(this, getResources().getString(R.string.message_not_found), Toast.LENGTH_SHORT).show();
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView; it enables the title-bar spinner that every request
        // switches on.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.playbackeventlistactivity);
        
        _site = (Site)getIntent().getSerializableExtra("site");
        _date = (Date)getIntent().getSerializableExtra("SelectedDate");
        
        // The title format takes the localized date and then the site name.
        setTitle(String.format(getResources().getString(R.string.title_eventList), _date.toLocalizedString(getApplicationContext()), _site.name));
        
        _app = (IMonApplication)getApplication();
        // Registered before the first request so that its reply reaches onReceiveMessage;
        // onDestroy removes the registration.
        _app.playbackService().setListener(this);
        
        _events = (ListView)findViewById(R.id.events);
        _adptEvents = new EventListAdapter();
        _events.setAdapter(_adptEvents);
        _events.setOnItemClickListener(new OnEventItemClickListener());
        
        requestEventList(_date);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// EVENT_SEARCH is the request code passed to startActivityForResult for EventSearchActivity. Only an
    	// OK result carries the masks.
    	if (requestCode == GC.RequestCode.EVENT_SEARCH && resultCode == RESULT_OK) {
    		// A filtered search keeps the originally selected date, because EventSearchActivity
    		// returns only the two masks.
    		requestEventList(_date, 
    				(BitMask32)data.getSerializableExtra("CameraMask"),
    				(EventMask)data.getSerializableExtra("EventMask"));
    	}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.eventlist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.search) {
            Intent intent = new Intent(this, EventSearchActivity.class);
            intent.putExtra("SelectedDate", _date);
            startActivityForResult(intent, GC.RequestCode.EVENT_SEARCH);
		}
		
		return false;
	}

	@Override
	public void onReceiveMessage(Message msg) {
		// Only these three messages are handled; DISCONNECTED closes the list, and every other
		// message is ignored.
		switch (msg.what) {
    	case GC.NetworkMessage.EVENT_LIST_RECEIVED:
    		handleEventListReceivedMessage((EventList)msg.obj);
    		break;
    	case GC.NetworkMessage.PLAYBACK_STARTED:
    		startPlayer((MediaFrame)msg.getData().getSerializable("MediaFrame"));
    		break;
    	case GC.NetworkMessage.DISCONNECTED:
    		finish();
    		break;
    	}	
	}

}
