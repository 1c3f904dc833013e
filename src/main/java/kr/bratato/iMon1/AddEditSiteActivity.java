/*
 * Shows a form that adds a new site or edits a stored one, validates it, and writes it through
 * SiteDBManager when the add/save button is pressed. The REQUESTCODE intent extra picks the mode,
 * and in edit mode the row is loaded by its _id extra. When push notification is wanted, the
 * activity opens a live connection through ConnectionManager. The callbacks carry the result back:
 * loginSucceed sends a push query, and onReceiveMessage fills the event checkboxes from the reply
 * and sets _pushCommunication. On save, savePushSetup sends the chosen event mask, or an empty
 * one, only if that exchange completed, and its result is the push flag stored with the site.
 */
package kr.bratato.iMon1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import kr.bratato.base.Assertion;
import kr.bratato.base.BitMask32;
import kr.bratato.iMon1.networkservice.INetworkListener;
import kr.bratato.iMon1.networkservice.NetworkService;
import kr.bratato.network.NetworkClient;
import kr.bratato.network.SamsungIPolisClient;

/**
 * Listens to the connection manager for login and disconnect, and to the live network service for
 * incoming messages. Both registrations are made in onCreate, and the service one is removed in
 * onDestroy.
 */
public class AddEditSiteActivity extends Activity implements ConnectionManager.IConnectionManagerListener, INetworkListener {

    private EditText _editName;
    private EditText _editAddress;
    private EditText _editPort;
    private CheckBox _checkAutoLogin;
    private EditText _editUsername;
    private EditText _editPassword;
    private Button _btnAddSave;
    private Button _btnCancel;

    private CheckBox _checkPushnotification;
    private CheckBox _checkSensor;
    private CheckBox _checkMotion;
    private CheckBox _checkVideoloss;
    private CheckBox _checkSystemAlarm;

    /**
     * True only when REQUESTCODE equals GC.RequestCode.ADD; a missing or different code selects
     * edit mode.
     */
    private boolean _isAdd;
    /**
     * Row id of the site being edited, read from the _id extra with -1 as default; it stays 0 in
     * add mode, and the save handler treats only values above 0 as an existing row.
     */
    private long _id;
    /**
     * Set once a live login succeeds; after that, the push checkbox handler checks the server's
     * push support before reconnecting.
     */
    private boolean _isConnected = false;
    /**
     * Becomes true only when the server has answered the push query; without it savePushSetup
     * sends nothing.
     */
    private boolean _pushCommunication = false;
    private IMonApplication _app;
    /**
     * Blocks input while a connection or push query is pending. It is dismissed on failure, on
     * missing push support, or when the push reply arrives.
     */
    private ProgressDialog _waitDialog;

    // All event bits above sensor, motion and video loss.
    private final int _systemAlarm = 0x7ff8;

    private TextView _errorAddress;
    private TextView _errorName;
    private TextView _errorPort;
    private TextView _errorUsername;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addeditsiteactivity);

        _app = (IMonApplication) getApplication();
        _app.liveService().setListener(this);
        // Binds the manager to the app's network service, with this activity as listener, before
        // any connect call, so requestConnect can rely on it.
        ConnectionManager.getInstance().init(_app.networkService(), this);
        _app.liveService().setListener(this);

        initViews();
        final Resources resources = getResources();

        Intent intent = getIntent();
        _isAdd = intent.getIntExtra("REQUESTCODE", GC.RequestCode.INVALID) == GC.RequestCode.ADD;

        if (_isAdd) {
            setTitle(resources.getString(R.string.title_addSite));
            _btnAddSave.setText(resources.getString(R.string.button_add));
            _editPort.setText(String.format("%d", GC.DEFAULT_PORT));
            // A non-null value means the activity is being recreated after a configuration change;
            // onRestoreInstanceState then re-applies the enabled state from the restored boxes, so
            // the fields are disabled here only on a fresh start.
            Object data = getLastNonConfigurationInstance();
            if (data == null) {
                enableUsername(false);
                enablePushSetup(false);
            }

        } else {
            setTitle(resources.getString(R.string.title_editSite));
            _btnAddSave.setText(resources.getString(R.string.button_save));
            _id = intent.getLongExtra("_id", -1);
            // Ids of 0 or less, including the -1 default, leave the form blank.
            if (_id > 0) {
                final Site site = SiteDBManager.getInstance().getSite(_id);
                setViewsForEdit(site);


                // For a site already set for push, connects at once to fetch its current event
                // mask; the dialog stays up until a callback dismisses it.
                if (GCMInfomation.getInstance().supportGcm() && site.pushnotification == true) {
                    _waitDialog = ProgressDialog.show(AddEditSiteActivity.this, "", "Please wait...", true);
                    requestConnect();

                }

            }
        }

        _btnAddSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed validation leaves the per-field error labels visible and keeps the
                // activity open.
                if (checkInput() == false) {
                    Toast.makeText(AddEditSiteActivity.this, resources.getString(R.string.message_faliedToAddEdit), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Clears the credentials when auto-login is off, so the add or update below writes
                // empty strings.
                if (_checkAutoLogin.isChecked() == false) {
                    _editUsername.setText("");
                    _editPassword.setText("");
                }

                String siteName = _editName.getText().toString();
                // duplicated check
                if (_id > 0) {
                    final Site site = SiteDBManager.getInstance().getSite(_id);
                    if (!site.name.equals(siteName)) {
                        if (checkDuplicatedSiteName(siteName)) {
                            Toast.makeText(AddEditSiteActivity.this, resources.getString(R.string.error_sitename), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
                else {
                    if (checkDuplicatedSiteName(siteName)) {
                        Toast.makeText(AddEditSiteActivity.this, resources.getString(R.string.error_sitename), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // This cannot throw, because checkInput has already parsed the same text.
                int port = Integer.parseInt(_editPort.getText().toString());
                // Runs before the database write and may send a push update over the live
                // connection; its return value is the push flag that gets stored.
                boolean pushnotification = savePushSetup();


                if (_isAdd) {
                    SiteDBManager.getInstance().addSite(siteName, _editAddress.getText().toString(), port,
                        _checkAutoLogin.isChecked(), _editUsername.getText().toString(), _editPassword.getText().toString(), pushnotification);
                } else {
                    SiteDBManager.getInstance().updateSite(_id, siteName, _editAddress.getText().toString(), port,
                        _checkAutoLogin.isChecked(), _editUsername.getText().toString(), _editPassword.getText().toString(), pushnotification);
                }

                setResult(RESULT_OK);
                finish();
            }
        });

        _btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Compares the name column of each row with a case-sensitive equals and stops at the first
     * match. An empty table gives false, and the cursor is closed on both paths.
     */
    private boolean checkDuplicatedSiteName(String siteName) {
        Cursor sites = SiteDBManager.getInstance().getAllSites();
        boolean duplicated = false;
        if (sites.moveToFirst()) {
            do {
                String availableSite = sites.getString(GC.SiteDB.INDEX_NAME);
                if (siteName.equals(availableSite)) {
                    duplicated = true;
                    break;
                }
            } while (sites.moveToNext());

        }
        sites.close();
        return duplicated;
    }

    /**
     * Must run after setContentView, because every lookup is by id into that layout; the key
     * listener goes on the four fields that have an error label.
     */
    private void initViews() {
        _editName = (EditText) findViewById(R.id.name);
        _editAddress = (EditText) findViewById(R.id.address);
        _editPort = (EditText) findViewById(R.id.port);
        _checkAutoLogin = (CheckBox) findViewById(R.id.autoLogin);
        _editUsername = (EditText) findViewById(R.id.username);
        _editPassword = (EditText) findViewById(R.id.password);

        _btnAddSave = (Button) findViewById(R.id.addSave);
        _btnCancel = (Button) findViewById(R.id.cancel);


        _checkPushnotification = (CheckBox) findViewById(R.id.pushnotificationenable);
        _checkSensor = (CheckBox) findViewById(R.id.pushnotification_sensor);
        _checkMotion = (CheckBox) findViewById(R.id.pushnotification_motion);
        _checkVideoloss = (CheckBox) findViewById(R.id.pushnotification_videoloss);
        _checkSystemAlarm = (CheckBox) findViewById(R.id.pushnotification_systemalarm);

        _errorName = (TextView) findViewById(R.id.errorName);
        _errorAddress = (TextView) findViewById(R.id.errorAddress);
        _errorPort = (TextView) findViewById(R.id.errorPort);
        _errorUsername = (TextView) findViewById(R.id.errorUsername);

        _editName.setOnKeyListener(_onKeyListener);
        _editAddress.setOnKeyListener(_onKeyListener);
        _editPort.setOnKeyListener(_onKeyListener);
        _editUsername.setOnKeyListener(_onKeyListener);

        _checkAutoLogin.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // The credential fields follow the auto-login box, and enableUsername also hides
                // the username error.
                enableUsername(_checkAutoLogin.isChecked());

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.restartInput(_editPort);
            }
        });

        _checkPushnotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking the box starts a connection unless push is impossible, either because
                // the device lacks GCM support or because an existing connection's server lacks
                // push support. In those cases the box is unchecked again.
                if (_checkPushnotification.isChecked()) {
                    if (!GCMInfomation.getInstance().supportGcm()
                        || (_isConnected && !_app.liveService().supportingPushNotification())) {
                        showNotsupportGcmMessage();

                        checkPushNotification(false);
                    } else {
                        _waitDialog = ProgressDialog.show(AddEditSiteActivity.this, "", "Please wait...", true);
                        requestConnect();
                    }
                } else {
                    // Unchecking only greys out the event boxes when connected and keeps their
                    // checked state; savePushSetup then sends an empty mask instead.
                    if (_isConnected) {
                        enableEventView(false);
                    }
                }

            }
        });
    }

    private void showNotsupportGcmMessage() {
        final Resources resources = getResources();
        Toast.makeText(this, resources.getString(R.string.message_notsupport_pushnotification), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after the framework restores the checkbox states, so the enabled state of the
        // dependent fields matches the restored boxes.
        enableUsername(_checkAutoLogin.isChecked());
        enablePushSetup(_checkPushnotification.isChecked());
    }

    private void setViewsForEdit(Site site) {
        // A null site leaves the form at its layout defaults.
        if (site != null) {
            _editName.setText(site.name);
            _editAddress.setText(site.address);
            _editPort.setText(Integer.toString(site.port));
            _checkAutoLogin.setChecked(site.autoLogin);
            _editUsername.setText(site.username);
            _editPassword.setText(site.password);
            _checkPushnotification.setChecked(site.pushnotification);
            enableUsername(site.autoLogin);
            enablePushSetup(site.pushnotification);
        }
    }

    /**
     * Both focusability flags follow enabled, so a disabled field cannot take focus by key or by
     * touch.
     */
    private void enableUsername(boolean enabled) {
        _editUsername.setEnabled(enabled);
        _editUsername.setFocusable(enabled);
        _editUsername.setFocusableInTouchMode(enabled);

        _editPassword.setEnabled(enabled);
        _editPassword.setFocusable(enabled);
        _editPassword.setFocusableInTouchMode(enabled);
        _errorUsername.setVisibility(View.INVISIBLE);
    }

    private void enablePushSetup(boolean enabled) {
        _checkSensor.setEnabled(enabled);
        _checkMotion.setEnabled(enabled);
        _checkVideoloss.setEnabled(enabled);
        _checkSystemAlarm.setEnabled(enabled);
    }

    /**
     * Checks every field instead of stopping at the first error, so all error labels update at
     * once. Port "0" passes, while "-1", "" and "abc" fail, the last two through
     * NumberFormatException. A username is required only with auto-login, and a password never is.
     */
    private boolean checkInput() {
        boolean valid = true;

        if (_editName.getText().length() == 0) {
            _errorName.setVisibility(View.VISIBLE);
            valid = false;
        } else {
            _errorName.setVisibility(View.INVISIBLE);
        }

        if (_editAddress.getText().length() == 0) {
            _errorAddress.setVisibility(View.VISIBLE);
            valid = false;
        } else {
            _errorAddress.setVisibility(View.INVISIBLE);
        }

        _errorPort.setVisibility(View.INVISIBLE);
        try {
            int port = Integer.parseInt(_editPort.getText().toString());
            if (port < 0) {
                _errorPort.setVisibility(View.VISIBLE);
                valid = false;
            }
        } catch (NumberFormatException e) {
            _errorPort.setVisibility(View.VISIBLE);
            valid = false;
        }
        if (_checkAutoLogin.isChecked()) {
            if (_editUsername.getText().length() == 0) {
                _errorUsername.setVisibility(View.VISIBLE);
                valid = false;
            } else {
                _errorUsername.setVisibility(View.INVISIBLE);
            }
        }
        return valid;
    }

    /**
     * Any key on a field hides that field's error label; returning false leaves the key to normal
     * handling.
     */
    private View.OnKeyListener _onKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (v == _editName) {
                _errorName.setVisibility(View.INVISIBLE);
            } else if (v == _editAddress) {
                _errorAddress.setVisibility(View.INVISIBLE);
            } else if (v == _editPort) {
                _errorPort.setVisibility(View.INVISIBLE);
            } else if (v == _editUsername) {
                _errorUsername.setVisibility(View.INVISIBLE);
            }
            return false;
        }
    };

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Non-null marker so onCreate can tell a configuration change from a fresh start.
        return new Object();
    }

    /**
     * Parses the port, resolves the address and starts a live login that completes later; the
     * outcome arrives through loginSucceed or disconnected.
     */
    private void requestConnect() {
        final int port;
        // A cleared or mistyped port shows its error, as on save, and leaves push off.
        try {
            port = Integer.parseInt(_editPort.getText().toString());
        } catch (NumberFormatException e) {
            _errorPort.setVisibility(View.VISIBLE);
            checkPushNotification(false);
            _waitDialog.dismiss();
            return;
        }
        String address = _editAddress.getText().toString();

        // An address with no dot is not used directly: it is replaced by the result of the
        // client's query. A failed query shows an unknown-host message and stops without
        // connecting.
        if (_editAddress.getText().toString().indexOf(".") == -1) {
            SamsungIPolisClient client = new SamsungIPolisClient();
            try {
                address = client.query(_editAddress.getText().toString());
            } catch (IOException e) {
                final Resources resources = getResources();
                String message = resources.getString(R.string.message_unknownHost);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                if (_waitDialog != null) {
                    _waitDialog.dismiss();
                }
                return;
            }
        }


        // Uses the username and password as typed, even when auto-login is off and those fields
        // are disabled.
        ConnectionManager.getInstance().connect(this, NetworkService.Type.Live, address, port, _editUsername.getText().toString(), _editPassword.getText().toString());


    }

    @Override
    public void loginSucceed(NetworkService.Type type) {
        switch (type) {
            case Live:
                // Without server push support the box is unchecked and the wait ends here.
                // Otherwise the dialog stays up until onReceiveMessage gets the reply to this
                // query.
                if (!_app.liveService().supportingPushNotification()) {
                    showNotsupportGcmMessage();
                    checkPushNotification(false);
                    _waitDialog.dismiss();
                } else {
                    _app.liveService().sendPushNotifyCommandQuery(GCMInfomation.getInstance().getRegistrationId());
                }
                // Set in both branches, so a later tap on the push box checks server support
                // first.
                _isConnected = true;
                break;
            case Playback:
                break;
            case Setup:
                break;
            default:
                // Only the three known service types are expected.
                Assertion.assertFail();
                break;
        }
    }

    @Override
    public void disconnected(NetworkService.Type type, NetworkClient.DisconnectionReason reason, String msg) {
        final Resources resources = getResources();
        String message;
        // A message from the connection layer takes precedence over the text chosen by reason.
        if (msg != null) {
            message = msg;
        } else {
            switch (reason) {
                case DisconnectedByChannelFull:
                case DisconnectedByInvalidProtocol:
                    message = resources.getString(R.string.message_failedToConnect);
                    break;
                case DisconnectedByUnknownUserName:
                case DisconnectedByPasswordMismatch:
                case DisconnectedByUnknownLoginFailReason:
                    message = resources.getString(R.string.message_failedToLogin);
                    break;
                case DisconnectedByPermissionDenied:
                    message = resources.getString(R.string.message_permissionDenied);
                    break;
                case DisconnectedBySocketError:
                    message = resources.getString(R.string.message_socketError);
                    break;
                case DisconnectedByUnknownHost:
                    message = resources.getString(R.string.message_unknownHost);
                    break;
                default:
                    message = resources.getString(R.string.message_disconnected);
                    break;
            }
        }

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

        // Any disconnect, including one during the push query, leaves push unchecked.
        checkPushNotification(false);
        _waitDialog.dismiss();
    }

    @Override
    public void onReceiveMessage(Message msg) {
        switch (msg.what) {
            case GC.NetworkMessage.PUSH_NOTIFY_COMMAND_RECEIVED:
                // Reads the mask from the live service once the reply has arrived, then mirrors it
                // into the checkboxes.
                BitMask32 eventMask = _app.liveService().pushEventMask();
                checkPushNotification(true);
                enableEventView(true);
                setEventValue(eventMask);
                _waitDialog.dismiss();
                // Marks that the server answered, which savePushSetup requires before it sends an
                // update.
                _pushCommunication = true;
                break;
        }
    }

    private void checkPushNotification(boolean checked) {
        _checkPushnotification.setChecked(checked);
    }

    private void enableEventView(boolean enabled) {
        _checkSensor.setEnabled(enabled);
        _checkMotion.setEnabled(enabled);
        _checkVideoloss.setEnabled(enabled);
        _checkSystemAlarm.setEnabled(enabled);
    }

    private void setEventValue(BitMask32 eventMask) {

        // Bit 0 is sensor, bit 1 motion and bit 2 video loss, and any bit in _systemAlarm checks
        // the system alarm box. For example, mask 0x9 checks sensor and system alarm, since 0x8 &
        // 0x7ff8 is nonzero.
        _checkSensor.setChecked((eventMask.asInt() & 1) != 0);
        _checkMotion.setChecked((eventMask.asInt() & 2) != 0);
        _checkVideoloss.setChecked((eventMask.asInt() & 4) != 0);

        _checkSystemAlarm.setChecked((eventMask.asInt() & _systemAlarm) != 0);
    }

    /**
     * Inverse of setEventValue, except that system alarm sets all twelve of its bits: sensor plus
     * system alarm gives 1 | 0x7ff8 = 0x7ff9.
     */
    private BitMask32 getEventValue() {
        int eventValue = 0;
        if (_checkSensor.isChecked()) {
            eventValue |= 1;
        }
        if (_checkMotion.isChecked()) {
            eventValue |= 2;
        }
        if (_checkVideoloss.isChecked()) {
            eventValue |= 4;
        }
        if (_checkSystemAlarm.isChecked()) {
            eventValue |= _systemAlarm;
        }
        return new BitMask32(eventValue);
    }

    private boolean savePushSetup() {
        boolean isPushnotification = false;
        // Push is stored as on only with auto-login on, the box checked and a completed push
        // exchange. Otherwise, if an exchange happened, an empty BitMask32 is sent under the site
        // name and false is returned.
        if (_checkAutoLogin.isChecked() && _checkPushnotification.isChecked()) {

            if (_pushCommunication && GCMInfomation.getInstance().supportGcm()) {
                _app.liveService().sendPushNotifyCommandUpdate(GCMInfomation.getInstance().getRegistrationId(), getEventValue(), _editName.getText().toString());
                isPushnotification = true;
            }
        } else {
            if (_pushCommunication && GCMInfomation.getInstance().supportGcm()) {
                _app.liveService().sendPushNotifyCommandUpdate(GCMInfomation.getInstance().getRegistrationId(), new BitMask32(), _editName.getText().toString());
            }
        }
        return isPushnotification;
    }

    @Override
    protected void onDestroy() {
        // Closes the live connection opened for the push query, and dismisses any open dialog so
        // it is not left attached to a destroyed window.
        ConnectionManager.getInstance().disconnect();
        if (_waitDialog != null) {
            _waitDialog.dismiss();
        }
        super.onDestroy();
        _app.liveService().removeListener(this);
    }
}
