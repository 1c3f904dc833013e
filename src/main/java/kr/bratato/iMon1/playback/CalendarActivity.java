/*
 * Shows the connected site's recording dates and event dates as up to two expandable groups, and
 * opens the matching timetable or event list when a date is tapped. On create it registers as the
 * playback service's listener and asks for both calendars. Replies arrive through
 * onReceiveMessage, and updateCalendars records each reply in a bit mask so the progress spinner
 * hides only after both have arrived. The adapter works out which group is which from which
 * calendars currently have dates, and the click handler uses the same mapping to choose the date
 * and the next screen. Back asks whether to disconnect, and a lost connection closes the screen.
 */
package kr.bratato.iMon1.playback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.TextView;

import kr.bratato.base.Date;
import kr.bratato.iMon1.ConnectionManager;
import kr.bratato.iMon1.GC;
import kr.bratato.iMon1.IMonApplication;
import kr.bratato.iMon1.R;
import kr.bratato.iMon1.Site;
import kr.bratato.iMon1.networkservice.INetworkListener;
import kr.bratato.network.playback.Calendar;

public class CalendarActivity extends Activity implements INetworkListener {
    private enum CalendarType {
        /**
         * Bit flags: the mask reaches All (3) only once both a Time and an Event reply have
         * arrived.
         */
        Time(1),
        Event(2),
        All(1 | 2);

        private final int _value;

        private CalendarType(int value) {
            _value = value;
        }

        public final int value() {
            return _value;
        }
    }

    private class OnCalendarClickListener implements OnChildClickListener {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                long id) {
            Date selDate;
            Intent i;
            // Event dates open EventListActivity and all others open TimeTableActivity; both
            // receive the site and the tapped date under the keys site and SelectedDate.
            if (_adptCalendars.calendarTypeByGroup(groupPosition) == CalendarType.Event) {
                selDate = _app.playbackService().eventCalendar().dates().get(childPosition);
                i = new Intent(CalendarActivity.this, EventListActivity.class);                
            } else {
                selDate = _app.playbackService().recordingCalendar().dates().get(childPosition);
                i = new Intent(CalendarActivity.this, TimeTableActivity.class);
            }

            i.putExtra("site", _site);
            i.putExtra("SelectedDate", selDate);

            startActivity(i);
            // Returning false reports the click as unhandled to the list view.
            return false;
        }
    }

    private class CalendarsAdapter extends BaseExpandableListAdapter {
        /**
         * Last calendar received of each kind; a null calendar or one without dates contributes no
         * group.
         */
        private Calendar _recordingCalendar = null;
        private Calendar _eventCalendar = null;

        private Calendar recordingCalendar() {
            return this._recordingCalendar;
        }

        private Calendar eventCalendar() {
            return this._eventCalendar;
        }

        public void setRecordingCalendar(Calendar calendar) {
            this._recordingCalendar = calendar;
            this.notifyDataSetChanged();
        }

        public void setEventCalendar(Calendar calendar) {
            this._eventCalendar = calendar;
            this.notifyDataSetChanged();
        }

        public CalendarType calendarTypeByGroup(int groupPosition) {
            // Event is group 0 when both calendars have dates, or when it is the only group
            // because the recording calendar has none. Every other case maps to Time.
            if (this.getGroupCount() == 2 || this.recordingCalendar() == null || this.recordingCalendar().dates().size() == 0) {
                return groupPosition == 0 ? CalendarType.Event : CalendarType.Time;
            }
            // For example, with only recording dates the group count is 1, and group 0 lands here
            // as Time.
            return CalendarType.Time;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (calendarTypeByGroup(groupPosition) == CalendarType.Event) {
                // Formats the date as localized text when the row is bound; getChildView casts the
                // result back to String.
                return this.eventCalendar().dates().get(childPosition).toLocalizedString(getApplicationContext());
            } else {
                return this.recordingCalendar().dates().get(childPosition).toLocalizedString(getApplicationContext());
            }            
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            // Inflates a row layout only when the list supplies no recycled view to reuse.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.calendaritem, null);
            }
            TextView dateTextView = (TextView) convertView.findViewById(R.id.date);
            dateTextView.setText((String) getChild(groupPosition, childPosition));
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int count = 0;
            if (calendarTypeByGroup(groupPosition) == CalendarType.Event) {
                if (this.eventCalendar() != null) {
                    count = this.eventCalendar().dates().size();
                }
            } else {
                if (this.recordingCalendar() != null) {
                    count = this.recordingCalendar().dates().size();
                }
            }
            return count;
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (calendarTypeByGroup(groupPosition) == CalendarType.Event) {
                return "Event";
            }
            return "Time";
        }

        @Override
        public int getGroupCount() {
            int count = 0;
            // Counts only calendars that have dates, so an empty calendar hides its group instead
            // of showing an empty header.
            if (this.recordingCalendar() != null && this.recordingCalendar().dates().size() > 0) ++count;
            if (this.eventCalendar() != null && this.eventCalendar().dates().size() > 0) ++count;
            return count;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.calendargroupitem, null);
            }
            TextView groupTextView = (TextView) convertView.findViewById(R.id.text);
            groupTextView.setText((String) getGroup(groupPosition));
            CheckBox indicator = (CheckBox) convertView.findViewById(R.id.indicator);
            // The checkbox serves as the expand indicator, because initCalendars removes the
            // built-in one.
            indicator.setChecked(isExpanded);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    private Site _site;
    private IMonApplication _app;
    private ExpandableListView _calendars;
    private CalendarsAdapter _adptCalendars;

    private int _calendarMask;

    private void initCalendars() {
        _calendars = (ExpandableListView) findViewById(R.id.calendars);
        _calendars.setGroupIndicator(null);
        _adptCalendars = new CalendarsAdapter();
        _calendars.setAdapter(this._adptCalendars);
        _calendars.setOnChildClickListener(new OnCalendarClickListener());

        requestCalendars();
    }

    private void requestCalendars() {
        _app.playbackService().requestEventCalendar();
        _app.playbackService().requestRecordingCalendar();

        // Resetting the mask means that after a reload the spinner again waits for both replies.
        _calendarMask = 0;
        setProgressBarIndeterminateVisibility(true);
    }

    private void updateCalendars(CalendarType type, Calendar calendar) {
        // ORs the flag in, so a repeated reply of one kind is not mistaken for the other: Time
        // then Time leaves the mask at 1, and only Time plus Event reaches 3.
        this._calendarMask |= type.value();

        if (this._calendarMask == CalendarType.All.value()) {
            setProgressBarIndeterminateVisibility(false);
        }

        switch (type) {
        case Time:
            this._adptCalendars.setRecordingCalendar(calendar);
            break;
        case Event:
            this._adptCalendars.setEventCalendar(calendar);
            break;
        default:
            break;
        }

        // Expands every group after each update, because the number and order of groups can change
        // when a calendar gains or loses dates.
        for (int i = 0; i < _adptCalendars.getGroupCount(); i++) {
            _calendars.expandGroup(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; this one enables the title bar
        // spinner used while the calendars load.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.calendaractivity);

        // The caller must pass a Site under the key site; its name fills the title, and the Site
        // is passed on to the next screen.
        _site = (Site) getIntent().getSerializableExtra("site");

        setTitle(String.format(getResources().getString(R.string.title_calendar), _site.name));

        _app = (IMonApplication) getApplication();
        // Registering before initCalendars sends the requests gives the replies a listener to
        // reach.
        _app.playbackService().setListener(this);

        initCalendars();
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
        // Unregisters so that messages are no longer routed to a destroyed activity.
        _app.playbackService().removeListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Only the first press of Back, not auto-repeats, opens the disconnect dialog; Back never
        // closes the screen directly.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showDialog(0);
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        // Dialog 0 is the disconnect confirmation: confirming disconnects and finishes the screen,
        // while Cancel only dismisses the dialog.
        if (id == 0) {
            Resources resources = getResources();
            dlg = new AlertDialog.Builder(this)
            .setMessage(resources.getString(R.string.message_requestDisconnect))
            .setPositiveButton(resources.getString(R.string.button_disconnect),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ConnectionManager.getInstance().disconnect();
                            CalendarActivity.this.finish();
                        }
                    }
                    )
                    .setNegativeButton(resources.getString(R.string.button_cancel), null)
                    .create();
        }
        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.calendar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.reload) {
            // Reload clears the playback service cache before asking for both calendars again.
            _app.playbackService().flushCache();
            requestCalendars();
        }
        return false;
    }

    @Override
    public void onReceiveMessage(Message msg) {
        // Each calendar message carries its Calendar in obj and is routed with its type; any other
        // message is ignored.
        switch (msg.what) {
        case GC.NetworkMessage.DISCONNECTED:
            // connection lost
            finish();
            break;
        case GC.NetworkMessage.RECORDING_CALENDAR_RECEIVED:
            // recording calendar received
            updateCalendars(CalendarType.Time, (Calendar) msg.obj);
            break;
        case GC.NetworkMessage.EVENT_CALENDAR_RECEIVED:
            // event calendar received
            updateCalendars(CalendarType.Event, (Calendar) msg.obj);
            break;
        default:
            break;
        }
    }
}
