/*
 * Shows the saved sites from SiteDBManager in a list and takes the user from picking a site to a
 * live, playback or setup session. A tap stores the site and its row, then opens the login dialog
 * unless the site has autoLogin. The login dialog leads to the connect mode dialog, and its OK
 * button calls requestConnect, which hands off to ConnectionManager. Results come back through
 * loginSucceed, disconnected and onReceiveMessage, and each clears the row's progress spinner
 * through stopConnecting. Network setup must wait until IMonApplication reports it is initialized.
 * The options menu adds, edits and deletes sites and imports or exports the site database.
 */
package kr.bratato.iMon1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import kr.bratato.base.Assertion;
import kr.bratato.iMon1.live.LiveClientActivity;
import kr.bratato.iMon1.networkservice.INetworkListener;
import kr.bratato.iMon1.networkservice.NetworkService;
import kr.bratato.iMon1.playback.CalendarActivity;
import kr.bratato.iMon1.setup.SetupActivity;
import kr.bratato.network.NetworkClient;
import kr.bratato.network.SamsungIPolisClient;

public class SiteListActivity extends Activity implements IApplicationListener,
		INetworkListener, ConnectionManager.IConnectionManagerListener {

	private ListView _listSites;
	/**
	 * Shown only while the application reports zero sites; onSiteListChanged toggles it.
	 */
	private TextView _textAddSites;

	/**
	 * Stays null until setCursor runs, which can only happen once the application is initialized,
	 * so every other use checks it for null first.
	 */
	private SiteListAdapter _adptListSites = null;

	/**
	 * These ids go to showDialog and are mapped to builders in onCreateDialog. A managed dialog is
	 * built once and then reused, which is why onPrepareDialog resets the login fields.
	 */
	private static final int LOGIN_DIALOG = 0;
	private static final int IMPORTDB_CONFIRM_DIALOG = 1;
	private static final int IMPORTDB_FAILED_DIALOG = 2;
	private static final int IMPORTDB_MEDIA_FAILED_DIALOG = 3;
	private static final int EXPORTDB_SUCCEEDED_DIALOG = 4;
	private static final int EXPORTDB_FAILED_DIALOG = 5;
	private static final int EXPORTDB_MEDIA_FAILED_DIALOG = 6;
	private static final int INFO_DIALOG = 7;
	private static final int CONNECT_MODE_DIALOG = 8;

	/**
	 * Holds the position chosen in the connect mode dialog, and requestConnect compares it with
	 * NetworkService.Type ordinals. It starts at 0, is kept from one connection to the next and is
	 * not written to the saved instance state.
	 */
	private int _connectMode = 0;

	private IMonApplication _app;
	private Resources _res;

	/**
	 * Both values come from the latest tap; onSaveInstanceState and onRestoreInstanceState keep
	 * them across activity recreation.
	 */
	private Site _lastSelectedSite = null;
	private int _lastSelectedSiteIndex = -1;

	private AdapterView.OnItemClickListener _listenerOnItemClick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Looks the site up by the row id from the cursor, not by list position; the position
			// is stored separately so the adapter can find the row for the spinner.
			_lastSelectedSite = SiteDBManager.getInstance().getSite(id);
			Log.d("App", String.format("Site selected : %s", _lastSelectedSite.address));

			_lastSelectedSiteIndex = position;

			if (_lastSelectedSite.autoLogin) {
				showDialog(CONNECT_MODE_DIALOG);
			} else {
				showDialog(LOGIN_DIALOG);
			}
		}
	};

	/**
	 * For a SETUP_OSD_SIZE message, arg1 and arg2 carry the width and height. They are forwarded
	 * to SetupActivity together with the selected site.
	 */
	private void handleSetupOSDSizeMessage(Message msg) {
		Intent launchActivityIntent = new Intent(this, SetupActivity.class);
		launchActivityIntent.putExtra("Width", msg.arg1);
		launchActivityIntent.putExtra("Height", msg.arg2);

		launchActivityIntent.putExtra("site", _lastSelectedSite);
		startActivity(launchActivityIntent);

		stopConnecting();
	}

	/**
	 * Registers this activity as listener on both the network service and ConnectionManager, then
	 * builds the list adapter. It needs an initialized application, because networkService comes
	 * from it.
	 */
	private void setupNetworkService() {
		_app.networkService().setListener(this);
		ConnectionManager.getInstance().init(_app.networkService(), SiteListActivity.this);
		setCursor();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setTitle(getResources().getString(R.string.title_sitelist));

		setContentView(R.layout.sitelistactivity);
		
		_res = getResources();

		_textAddSites = (TextView)findViewById(R.id.messageAddSites);
		
		_listSites = (ListView) findViewById(R.id.listSites);
		_listSites.setDivider(_res
				.getDrawable(android.R.drawable.divider_horizontal_bright));
		_listSites.setOnItemClickListener(_listenerOnItemClick);

		_app = (IMonApplication) getApplication();
		// If the application is still initializing, this activity registers for onInitialized and
		// shows the title bar spinner, and the network setup is deferred until then.
		if (!_app.isInitialized()) {
			_app.setListener(this);
			_app.initialize();

			setProgressBarIndeterminateVisibility(true);
		} else {
			setupNetworkService();
		}
	}

	public void onDestroy() {
		super.onDestroy();

		// Application cleanup runs only on a real finish, not when the activity is recreated after
		// a configuration change.
		if (isFinishing()) {
			_app.cleanup();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Switching the mode back to site mode is what lets onReceiveMessage act on SETUP_OSD_SIZE
		// after returning from notification mode.
		if (MainActivity.mode == MainActivity.MainScreen.Main_NotificationMode) {
			MainActivity.mode = MainActivity.MainScreen.Main_SiteMode;
		}
	}

	/**
	 * Called by IMonApplication once initialize() completes; it finishes the setup that onCreate
	 * deferred and hides the title spinner.
	 */
	public void onInitialized() {
		setupNetworkService();

		setProgressBarIndeterminateVisibility(false);

		onSiteListChanged();
	}

	public void onReceiveMessage(Message msg) {
		// Handles only SETUP_OSD_SIZE, and only while MainActivity is in site mode; all other
		// message codes are ignored.
		switch (msg.what) {
		case GC.NetworkMessage.SETUP_OSD_SIZE:
			if (MainActivity.mode == MainActivity.MainScreen.Main_SiteMode) {
				handleSetupOSDSizeMessage(msg);
			}
			break;
		}
	}

	@Override
	public void loginSucceed(NetworkService.Type type) {
		Intent launchActivityIntent;

		// The service type picks the next screen. For Setup nothing is launched here, because
		// SetupActivity is started by handleSetupOSDSizeMessage when the size message arrives.
		switch (type) {
		case Live:
			launchActivityIntent = new Intent(this, LiveClientActivity.class);

			if (_lastSelectedSite != null) {
				Log.d("App", String.format("LiveClientActivity launched for : %s", _lastSelectedSite.address));
			}
			else {
				Log.d("App", "LiveClientActivity launched for 'null' site!");
				// A Live login with no selected site returns before launching anything and before
				// stopConnecting.
				return;
			}
			break;

		case Playback:
			launchActivityIntent = new Intent(this, CalendarActivity.class);
			break;

		case Setup:
			// nothing to do.
			return;

		default:
			Assertion.assertFail();
			return;
		}

		launchActivityIntent.putExtra("site", _lastSelectedSite);
		// The SITE request code makes onActivityResult clear the spinner again when the launched
		// screen returns.
		startActivityForResult(launchActivityIntent, GC.RequestCode.SITE);
		stopConnecting();
	}

	@Override
	public void disconnected(NetworkService.Type type,
			NetworkClient.DisconnectionReason reason, String errorMessage) {
		String message;
		// A message supplied by the connection takes priority. Otherwise the reason picks the
		// text: for example, DisconnectedByPasswordMismatch maps to message_failedToLogin, and any
		// reason not listed falls to message_disconnected.
		if (errorMessage != null) {
			message = errorMessage;
		}
		else {
			switch (reason) {
			case DisconnectedByChannelFull:
			case DisconnectedByInvalidProtocol:
				message = getResources().getString(R.string.message_failedToConnect);
				break;
				
			case DisconnectedByUnknownUserName:
			case DisconnectedByPasswordMismatch:
			case DisconnectedByUnknownLoginFailReason:
				message = getResources().getString(R.string.message_failedToLogin);
				break;
	
			case DisconnectedByPermissionDenied:
				message = getResources().getString(R.string.message_permissionDenied);
				break;

			case DisconnectedBySocketError:
				message = getResources().getString(R.string.message_socketError);
				break;

			case DisconnectedByUnknownHost:
				message = getResources().getString(R.string.message_unknownHost);
				break;

			default:
				message = getResources().getString(R.string.message_disconnected);
				break;
			}
		}

		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		stopConnecting();
	}

	/**
	 * Only hides the progress spinner; it does not close the connection, whereas requestDisconnect
	 * does both.
	 */
	private void stopConnecting() {
		cleanupSiteListItemProgress();
	}

	private void setSiteListItemProgressVisibility(int pos) {
		// Positions outside the current list are ignored, such as -1 when no site was tapped, or 5
		// when only 3 rows remain.
		if (pos < 0 || (pos >= _listSites.getCount())) {
			return;
		}
		_adptListSites.setConnectingIndicator(pos);
	}

	private void cleanupSiteListItemProgress() {
		if (_adptListSites != null) {
			_adptListSites.cleanupConnectingIndicator();
		}
	}
	
	/**
	 * Builds a new adapter over a fresh cursor of all sites, with the cursor tied to the activity
	 * lifecycle. It is called again after import and export so the list shows the current
	 * database, and the new adapter starts with no spinner.
	 */
	private void setCursor() {
		Cursor cursor = SiteDBManager.getInstance().getAllSites();
		startManagingCursor(cursor);

		// The from/to mapping is never used for drawing, because getView and bindView fill the row
		// through setView.
		_adptListSites = new SiteListAdapter(this, R.layout.site, cursor, new String[] {"name"}, new int[]{R.id.name});
		_listSites.setAdapter(_adptListSites);

		onSiteListChanged();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		// Ids not listed fall through and return null.
		switch (id) {
		case LOGIN_DIALOG:
			dialog = loginDialog();
			break;

		case IMPORTDB_CONFIRM_DIALOG:
			dialog = importDBConfirmDialog();
			break;

		case IMPORTDB_FAILED_DIALOG:
			dialog = importDBFailedDialog();
			break;

		case IMPORTDB_MEDIA_FAILED_DIALOG:
			dialog = failedToAccessDialog(false);
			break;

		case EXPORTDB_SUCCEEDED_DIALOG:
			dialog = exportDBSucceededDialog();
			break;

		case EXPORTDB_FAILED_DIALOG:
			dialog = exportDBFailedDialog();
			break;

		case EXPORTDB_MEDIA_FAILED_DIALOG:
			dialog = failedToAccessDialog(true);
			break;

		case INFO_DIALOG:
			dialog = infoDialog();
			break;

		case CONNECT_MODE_DIALOG:
			dialog = connectModeDialog();
			break;

		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// The login dialog is reused, so its fields are emptied and focus goes back to the
		// username on every showing.
		if (id == LOGIN_DIALOG) {
			EditText username = (EditText) dialog.findViewById(R.id.username);
			EditText password = (EditText) dialog.findViewById(R.id.password);

			username.setText("");
			password.setText("");

			username.requestFocus();
		}
	}

	/**
	 * Login stores the typed credentials on the in-memory _lastSelectedSite and then moves on to
	 * the connect mode dialog. Cancel and Back both clear the spinner.
	 */
	private Dialog loginDialog() {
		final LinearLayout linear = (LinearLayout) View.inflate(this,
				R.layout.logindialog, null);

		return new AlertDialog.Builder(this)
				.setTitle(_res.getString(R.string.title_login))
				.setView(linear)
				.setPositiveButton(_res.getString(R.string.button_login),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								EditText username = (EditText) linear
										.findViewById(R.id.username);
								EditText password = (EditText) linear
										.findViewById(R.id.password);

								_lastSelectedSite.username = username.getText()
										.toString();
								_lastSelectedSite.password = password.getText()
										.toString();

								showDialog(CONNECT_MODE_DIALOG);
							}
						})
				.setNegativeButton(_res.getString(R.string.button_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								stopConnecting();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								stopConnecting();
							}
						})
						.create();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		_lastSelectedSite = (Site)savedInstanceState.getSerializable("site");
		_lastSelectedSiteIndex = savedInstanceState.getInt("siteIndex");

		// The adapter exists here only if onCreate found the application already initialized;
		// otherwise the saved spinner index is dropped.
		if (_adptListSites != null) {
			_adptListSites.setConnectingIndicator(savedInstanceState.getInt("progress"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putSerializable("site", _lastSelectedSite);
		outState.putInt("siteIndex", _lastSelectedSiteIndex);

		if (_adptListSites != null) {
			// The spinner row is saved under "progress", with -1 meaning no row.
			outState.putInt("progress", _adptListSites.connectingSiteIndex());
		}
		else {
			outState.putInt("progress", -1);
		}
	}

	/**
	 * Re-registers with ConnectionManager, then works out the service type and port from
	 * _connectMode. Any value that matches neither the Playback nor the Setup ordinal, including
	 * Unknown's, selects Live here.
	 */
	private void requestConnect(Site site) {
		ConnectionManager.getInstance().init(_app.networkService(), SiteListActivity.this);

		NetworkService.Type type;
		if (_connectMode == NetworkService.Type.Playback.ordinal()) {
			type = NetworkService.Type.Playback;
		}
		else if (_connectMode == NetworkService.Type.Setup.ordinal()) {
			type = NetworkService.Type.Setup;
		}
		else{
			type = NetworkService.Type.Live;
		}

		// Playback and setup services listen on the ports right after the live port
		int port;
		// For example, a site with port 4520 connects on 4521 for playback, on 4522 for setup and
		// on 4520 for live.
		if (_connectMode == NetworkService.Type.Playback.ordinal()) {
			port = site.port + 1;
		}
		else if (_connectMode == NetworkService.Type.Setup.ordinal()) {
			port = site.port + 2;
		}
		else {
			port = site.port;
		}

		// When the mode equals Unknown's ordinal, no connection is attempted.
		if (_connectMode != NetworkService.Type.Unknown.ordinal()) {
			String ipAddress = site.address;
			// An address without a dot is treated as a name and resolved with
			// SamsungIPolisClient.query. If that throws IOException, the user sees the unknown
			// host message, the spinner is cleared and no connection is made.
			if (site.address.indexOf(".") == -1) {
				SamsungIPolisClient ipolis = new SamsungIPolisClient();
				try {
					ipAddress = ipolis.query(site.address);
				} catch (IOException e) {
					String message = getResources().getString(R.string.message_unknownHost);
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
					stopConnecting();
					return;
				}
			}

			ConnectionManager.getInstance().connect(SiteListActivity.this, type, ipAddress, port, site.username, site.password);
	}
	}

	/**
	 * Closes any connection through ConnectionManager and hides the spinner.
	 */
	private void requestDisconnect() {
		ConnectionManager.getInstance().disconnect();
		stopConnecting();		
	}
	
	// Option menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sitelist, menu);
		return true;
	}
	
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {

    	// Drop any pending connection and its progress indicator.
    	requestDisconnect();
    	
    	// Edit and Delete are enabled only when the list has at least one row.
    	boolean visible = (_listSites.getCount() > 0) ? true : false;

    	menu.findItem(R.id.edit).setEnabled(visible);
    	menu.findItem(R.id.delete).setEnabled(visible);

		return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		Intent launchActivityIntent;

		switch (item.getItemId()) {

		// Add and Delete are started for a result so onActivityResult can refresh the empty-list
		// message. Edit is started without a result, so nothing refreshes when it returns.
		case R.id.add:
			launchActivityIntent = new Intent(this, AddEditSiteActivity.class);
			launchActivityIntent.putExtra("REQUESTCODE", GC.RequestCode.ADD);
			startActivityForResult(launchActivityIntent, GC.RequestCode.ADD);
			break;

		case R.id.edit:
			launchActivityIntent = new Intent(this,
					SelectSiteToEditActivity.class);
			startActivity(launchActivityIntent);
			break;

		case R.id.delete:
			launchActivityIntent = new Intent(this, DeleteSiteActivity.class);
			startActivityForResult(launchActivityIntent, GC.RequestCode.DELETE);
			break;

		case R.id.Import:
			importDB();
			break;

		case R.id.export:
			exportDB();
			break;

		case R.id.info:
			showDialog(INFO_DIALOG);
			break;

		default:
			retValue = false;
			break;
		}

		return retValue;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case GC.RequestCode.ADD:
		case GC.RequestCode.DELETE:
			// Only RESULT_OK updates the empty-list message; the cursor itself is not rebuilt
			// here.
			if (resultCode == RESULT_OK) {
				onSiteListChanged();
			}
			break;
		// Returning from the live or playback screen clears any leftover spinner.
		case GC.RequestCode.SITE:
			cleanupSiteListItemProgress();
			break;
		}
	}

	private void importDB() {
		showDialog(IMPORTDB_CONFIRM_DIALOG);
	}

	/**
	 * Export needs writable storage, so it passes true and gets the unmounted-or-read-only text.
	 * Import accepts read-only storage and gets the plain unmounted text.
	 */
	private Dialog failedToAccessDialog(boolean writableRequired) {
		return new AlertDialog.Builder(this).setTitle(_res
				.getString(R.string.title_failedToAccessSdcard)).setMessage(
				_res.getString(writableRequired ? R.string.message_unmountedOrReadOnly : R.string.message_unmounted)).setPositiveButton(
				_res.getString(R.string.button_ok), null).create();
	}

	private Dialog importDBConfirmDialog() {
		return new AlertDialog.Builder(this).setTitle(
				_res.getString(R.string.title_import)).setMessage(
				_res.getString(R.string.message_import)).setPositiveButton(
				_res.getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Import goes ahead if external storage is mounted, whether writable or
						// read-only.
						if (!Environment.MEDIA_MOUNTED.equals(Environment
								.getExternalStorageState())
								&& !Environment.MEDIA_MOUNTED_READ_ONLY
										.equals(Environment
												.getExternalStorageState())) {

							showDialog(IMPORTDB_MEDIA_FAILED_DIALOG);
						} else {
							Resources res = getResources();

							boolean bImported = SiteDBManager
									.getInstance().importDB();

							// On failure the failed dialog is shown. On success a toast appears
							// and setCursor rebuilds the list from the imported database.
							if (bImported == false) {
								showDialog(IMPORTDB_FAILED_DIALOG);
							} else {
								Toast.makeText(
										SiteListActivity.this,
										res
												.getString(R.string.message_completed),
										Toast.LENGTH_SHORT).show();
								setCursor();
							}
						}
					}
				}).setNegativeButton(_res.getString(R.string.button_cancel),
				null).create();
	}

	private Dialog importDBFailedDialog() {
		return new AlertDialog.Builder(this).setTitle(
				_res.getString(R.string.title_failedToImport)).setMessage(
				_res.getString(R.string.message_failedToImport)).setCancelable(
				false).setPositiveButton(R.string.button_ok, null).create();
	}

	private void exportDB() {

		// Unlike import, export requires storage mounted writable; read-only counts as a media
		// failure.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			boolean bExported = SiteDBManager.getInstance()
					.exportDB();

			if (bExported) {
				showDialog(EXPORTDB_SUCCEEDED_DIALOG);
				// After a successful export the adapter is rebuilt as well, which also drops any
				// spinner.
				setCursor();
			} else {
				showDialog(EXPORTDB_FAILED_DIALOG);
			}
		} else {
			showDialog(EXPORTDB_MEDIA_FAILED_DIALOG);
		}
	}

	private Dialog exportDBSucceededDialog() {
		return new AlertDialog.Builder(this).setTitle(
				_res.getString(R.string.message_completed)).setMessage(
				_res.getString(R.string.message_DBExported)).setCancelable(
				false).setPositiveButton(_res.getString(R.string.button_ok),
				null).create();
	}

	private Dialog exportDBFailedDialog() {
		return new AlertDialog.Builder(this).setTitle(
				_res.getString(R.string.title_failedToExport)).setMessage(
				_res.getString(R.string.message_failedToExport)).setCancelable(
				false).setPositiveButton(_res.getString(R.string.button_ok),
				null).create();
	}

	private Dialog infoDialog() {
		// The info text is the message_info format filled with the version and released strings.
		String message = String.format(_res
				.getString(R.string.message_info), _res.getString(R.string.version), _res.getString(R.string.released));

		return new AlertDialog.Builder(this).setTitle(
				_res.getString(R.string.title_info)).setMessage(message)
				.setPositiveButton(_res.getString(R.string.button_ok), null)
				.create();
	}

	/**
	 * Built with show() rather than create(), so the dialog is displayed as it is created. The
	 * preselected item is _connectMode at that moment, and picking an item only records its
	 * position. OK marks the tapped row with the spinner and starts the connection; Cancel sets
	 * nothing, so there is nothing to clear.
	 */
	private Dialog connectModeDialog() {

		return new AlertDialog.Builder(this).setTitle(_res.getString(R.string.message_selectconnectmode))
		.setIcon(R.drawable.icon)
		.setSingleChoiceItems(ConnectModeString.getConnectModeString(), _connectMode, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					_connectMode = which;
				}})
				.setPositiveButton(_res.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// show progress
						setSiteListItemProgressVisibility(_lastSelectedSiteIndex);

						requestConnect(_lastSelectedSite);
					}})
					.setNegativeButton(_res.getString(R.string.button_cancel), null).show();
	}

	private void onSiteListChanged() {
		// Uses the application's site count rather than the cursor's row count.
		if (_app.siteCount() > 0) {
			_textAddSites.setVisibility(View.INVISIBLE);
		}
		else {
			_textAddSites.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adds to each site row a progress spinner that is visible on at most one row, the one whose
	 * position equals _connectingSiteIndex; -1 means no row.
	 */
	private class SiteListAdapter extends SimpleCursorAdapter {

		private int _connectingSiteIndex = -1;
		private LayoutInflater _inflater = null;

		public SiteListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			
			_inflater = getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row layout is inflated only when no recycled view is passed in. The cursor
			// is then moved to the requested position before setView reads from it.
			if (convertView == null) {
				convertView = _inflater.inflate(R.layout.site, null);
			}
			
			Cursor cursor = getCursor();
			cursor.moveToPosition(position);

			setView(convertView, cursor);
			
			return convertView;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			setView(view, cursor);
		}

		private void setView(View view, Cursor cursor) {
			TextView name = (TextView)view.findViewById(R.id.name);
			// Reads the name by the fixed column index GC.SiteDB.INDEX_NAME, so the cursor's
			// column order must match that constant.
			name.setText(cursor.getString(GC.SiteDB.INDEX_NAME));
			
			ProgressBar progress = (ProgressBar)view.findViewById(R.id.progress);

			// The cursor's current position is compared with the connecting index, so the spinner
			// follows the list position, not the site id.
			if (cursor.getPosition() == _connectingSiteIndex){
				progress.setVisibility(View.VISIBLE);
			}
			else {
				progress.setVisibility(View.INVISIBLE);
			}
		}

		public void setConnectingIndicator(int index) {
			// notifyDataSetChanged redraws the rows, which moves the spinner to the new position.
			_connectingSiteIndex = index;
			notifyDataSetChanged();
		}

		public void cleanupConnectingIndicator() {
			_connectingSiteIndex = -1;
			notifyDataSetChanged();
		}

		public int connectingSiteIndex() {
			return _connectingSiteIndex;
		}
	}
}
