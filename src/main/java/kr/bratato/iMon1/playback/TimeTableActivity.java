/*
 * Shows which recordings exist on the date passed in the intent, and lets the user jump from a
 * chosen time into playback. onCreate asks the playback service for that date's time-slice list. A
 * worker thread turns the reply into a TimeTable, and the UI handler then hands it to the
 * TimeTableView. A time picked in the view or the time dialog goes through jumpToInterval and
 * selectSectionToJump. These toast when no section is found, play at once when there is exactly
 * one, and otherwise offer a choice dialog. After a play request, the next PLAYBACK_PAUSED message
 * either toasts "not found" or opens MediaStreamPlayer on the channel of the last visible frame.
 */
package kr.bratato.iMon1.playback;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;

import kr.bratato.base.Assertion;
import kr.bratato.base.BitMask32;
import kr.bratato.base.Date;
import kr.bratato.base.DateTime;
import kr.bratato.base.Interval;
import kr.bratato.iMon1.GC;
import kr.bratato.iMon1.IMonApplication;
import kr.bratato.iMon1.MediaStreamPlayer;
import kr.bratato.iMon1.R;
import kr.bratato.iMon1.Site;
import kr.bratato.iMon1.networkservice.INetworkListener;
import kr.bratato.media.MediaFrame;
import kr.bratato.network.playback.PauseReason;
import kr.bratato.network.playback.PlayRequest;
import kr.bratato.network.playback.SectionList;
import kr.bratato.network.playback.TimeSliceList;
import kr.bratato.network.playback.TimeTable;

public class TimeTableActivity extends Activity implements INetworkListener {
	/**
	 * Bound to the thread that builds the activity. Any message, whatever its what, redraws the
	 * table, so the worker thread can hand its finished TimeTable back to the UI thread.
	 */
	Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			displayTimeSliceList();
		}
	};

	/**
	 * Scale for the table that is drawn; the time dialog builds its own table with scale 60 for
	 * its lookup.
	 */
	private static final int TIMETABLE_SCALE = 30;
	private static final int TIME_DIALOG = 0;
	private static final int SECTION_DIALOG = 1;

	private IMonApplication _app;
	private TimeTableView _timeTableView;
	private TimeTable _timeTable;
	private TimeSliceList _timeSliceList;
	private SelectSectionDialog _dialogSelectSection;

	private Date _selectedDate;
	/**
	 * Kept between the jump request and the later asynchronous section list or dialog choice, both
	 * of which play this interval.
	 */
	private Interval _intervalToJump;

	/**
	 * Only frames marked visible are stored; while this is still null, startPlayer opens no
	 * player.
	 */
	private MediaFrame _frameReceived;

	/**
	 * Set only when a play request is sent; the next PLAYBACK_PAUSED message clears it, so pauses
	 * outside a jump are ignored.
	 */
	private boolean _waitToStartPlayer;

	private void requestRecordingTimeSliceList(Date date) {
		_app.playbackService().requestRecordingTimeSliceList(date);

		// The spinner stays on until displayTimeSliceList or a failure path turns it off.
		setProgressBarIndeterminateVisibility(true);
	}

	private void handleRecordingTimeSliceListMessage(TimeSliceList timeSliceList) {
		_timeSliceList = timeSliceList;

		// The table is built off the UI thread; _timeTable is written by the worker and only read
		// after the handler message it posts.
		new Thread(new TimeTableRunnable()).start();
	}

	class TimeTableRunnable implements Runnable {
		@Override
		public void run() {
			_timeTable = new TimeTable(_timeSliceList, TIMETABLE_SCALE);

			_handler.sendEmptyMessage(0);
		}
	}

	private void displayTimeSliceList() {
		// Selections are resolved against the table the view holds, not the _timeTable field.
		_timeTableView.init(_app.playbackService().cameraCount(), _timeTable,
				new TimeTableView.OnTimeTableViewListener() {
					public void timeSelected(Interval interval, BitMask32 cameras) {
						jumpToInterval(interval, cameras, _timeTableView.timeTable());
					};
				});

		setProgressBarIndeterminateVisibility(false);
	}

	private void handlePlaybackMediaFrameMessage(MediaFrame frame, boolean visible) {
		if (visible) {
			_frameReceived = frame;
		}
	}

	private void handlePlaybackPausedMessage(PauseReason reason) {
		if (_waitToStartPlayer) {
			_waitToStartPlayer = false;

			// NotFound only toasts; every other pause reason counts as success and starts the
			// player.
			if (reason == PauseReason.NotFound) {
				notifyNotFound();
			} else {
				startPlayer();
			}
		}
	}

	private void selectSectionToJump(ArrayList<Long> sections) {
		// Server section lists carry no camera choice, so every camera bit is set.
		selectSectionToJump(BitMask32.full(), sections);
	}

	private void notifyNotFound() {
		Toast.makeText(TimeTableActivity.this, getResources().getString(R.string.message_not_found),
				Toast.LENGTH_SHORT).show();

		setProgressBarIndeterminateVisibility(false);
	}

	private void selectSectionToJump(BitMask32 cameras, ArrayList<Long> sections) {
		// With 0 sections the user gets a toast, with 1 it plays directly, and with 2 or more the
		// user chooses in the dialog.
		if (sections.size() == 0) {
			notifyNotFound();
		} else if (sections.size() == 1) {
			_waitToStartPlayer = true;
			_app.playbackService()
					.play(PlayRequest.playRequestJumpToInterval(cameras, _intervalToJump, sections.get(0).longValue()));
		} else {
			dialogSelectSection().init(sections, cameras);
			showDialog(SECTION_DIALOG);
		}
	}

	private Dialog createTimeDialog() {
		java.util.Date currentDate = new java.util.Date();

		OnTimeSetListener onTimeSetListener = new OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

				// Builds a one-minute interval on the selected date; for example 14:05 gives
				// 14:05:00 to 14:05:59, looked up across all cameras.
				jumpToInterval(new Interval(new DateTime(_selectedDate.year(), _selectedDate.month(), _selectedDate.day(),
						hourOfDay, minute, 0), new DateTime(_selectedDate.year(), _selectedDate.month(),
						_selectedDate.day(), hourOfDay, minute, 59)), BitMask32.full(), new TimeTable(_timeSliceList, 60));
			}
		};

		TimePickerDialog dialog = new TimePickerDialog(this, onTimeSetListener, currentDate.getHours(),
				currentDate.getMinutes(), true);
		// Passing the dialog as its own click handler makes the relabelled positive button run the
		// normal time-set callback.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.button_jump), dialog);

		return dialog;
	}

	private void jumpToInterval(Interval interval, BitMask32 cameras, TimeTable timeTable) {
		setProgressBarIndeterminateVisibility(true);

		_intervalToJump = interval;

		// With no local slice list, the server is asked instead, and its reply arrives as
		// RECORDING_SECTIONLIST_RECEIVED.
		if (_timeSliceList == null) {
			_app.playbackService().requestRecordingSectionList(_intervalToJump, cameras);
		} else if (cameras.setCount() == 1) {
			selectSectionToJump(cameras, timeTable.sections(cameras.first(), _intervalToJump));
		} else {
			selectSectionToJump(cameras, timeTable.sections(_intervalToJump));
		}
	}

	/**
	 * Created once and reused, and onCreateDialog returns this same instance, so the init done
	 * before showDialog applies to the dialog shown. Dismissing it turns the spinner off.
	 */
	private SelectSectionDialog dialogSelectSection() {
		if (_dialogSelectSection == null) {
			_dialogSelectSection = new SelectSectionDialog(TimeTableActivity.this,
					new SelectSectionDialog.OnSectionSelectedListener() {
						@Override
						public void sectionSelected(long sectionID, BitMask32 cameras) {
							_waitToStartPlayer = true;
							_app.playbackService().play(
									PlayRequest.playRequestJumpToInterval(cameras, _intervalToJump, sectionID));
						}
					});
			_dialogSelectSection.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					setProgressBarIndeterminateVisibility(false);
				}
			});
		}

		return _dialogSelectSection;
	}

	private void startPlayer() {
		if (_frameReceived != null) {
			Intent intent = new Intent(this, MediaStreamPlayer.class);
			intent.putExtra("SelectedCamera", _frameReceived.channel());
			intent.putExtra("Mode", GC.Mode.Playback);

			startActivity(intent);
		}

		// The spinner is cleared through the application's main handler, whether or not a player
		// was started.
		_app.mainHandler().post(new Runnable() {
			@Override
			public void run() {
				setProgressBarIndeterminateVisibility(false);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.timetableactivity);

		_app = (IMonApplication) getApplication();
		// Routes network messages to onReceiveMessage until onDestroy removes the listener.
		_app.playbackService().setListener(this);

		// The intent must carry both "site" and "SelectedDate", because both are dereferenced at
		// once.
		Site site = (Site) getIntent().getSerializableExtra("site");
		_selectedDate = (Date) getIntent().getSerializableExtra("SelectedDate");

		setTitle(String.format(getResources().getString(R.string.title_timetable),
				_selectedDate.toLocalizedString(getApplicationContext()), site.name));

		_timeTableView = (TimeTableView) findViewById(R.id.timetable);

		requestRecordingTimeSliceList(_selectedDate);
	}

	@Override
	protected void onResume() {
		super.onResume();

		_app.activityDidComeToForeground();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Hides the jump popup when the activity leaves the foreground.
		_timeTableView.timeTableInvisibled();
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
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.timetable, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Opening the menu also hides the jump popup.
		_timeTableView.timeTableInvisibled();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.jumpToTime) {
			showDialog(TIME_DIALOG);
		}

		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		if (id == TIME_DIALOG) {
			dialog = createTimeDialog();
		} else if (id == SECTION_DIALOG) {
			dialog = dialogSelectSection();
		} else {
			// Unknown dialog ids fail the assertion and leave null as the result.
			Assertion.assertFail();
		}

		return dialog;
	}

	@Override
	public void onReceiveMessage(Message msg) {
		switch (msg.what) {
		case GC.NetworkMessage.RECORDING_TIMESLICELIST_RECEIVED:
			handleRecordingTimeSliceListMessage((TimeSliceList) msg.obj);
			break;

		case GC.NetworkMessage.RECORDING_SECTIONLIST_RECEIVED:
			selectSectionToJump(((SectionList) msg.obj).sections());
			break;

		case GC.NetworkMessage.PLAYBACK_MEDIA_FRAME_RECEIVED:
			handlePlaybackMediaFrameMessage((MediaFrame) msg.getData().getSerializable("MediaFrame"), msg.getData()
					.getBoolean("Visible"));
			break;

		case GC.NetworkMessage.PLAYBACK_PAUSED:
			handlePlaybackPausedMessage((PauseReason) msg.getData().getSerializable("PauseReason"));
			break;

		case GC.NetworkMessage.DISCONNECTED:
			// A lost connection closes the screen.
			finish();
		}
	}
}
