/*
 * Holds the constants the app shares: database file, table and column names with their cursor
 * positions, Intent/Bundle keys, activity request codes, log tags, message codes and the
 * Live/Playback mode. Nested classes group them by use, and nothing here has state or behaviour.
 */
package kr.bratato.iMon1;

import android.provider.BaseColumns;

public final class GC {
	/**
	 * Schema of the saved-sites database: its file, table, column names and cursor positions.
	 */
	public static final class SiteDB {
		public static final String FILENAME = "sites.db";
		public static final String TABLE = "sites";
		public static final String COL_ID = BaseColumns._ID;
		public static final String COL_NAME = "name";
		public static final String COL_ADDRESS = "address";
		public static final String COL_PORT = "port";
		public static final String COL_AUTOLOGIN = "autoLogin";
		public static final String COL_USERNAME = "username";
		public static final String COL_PASSWORD = "password";
		public static final String COL_PUSHNOTIFICATION = "pushnotification";
		
		/**
		 * Cursor positions are valid only for queries that return columns in the order _id, name,
		 * address, port, autoLogin, username, password, pushnotification; the chain below gives
		 * PORT 3 through PUSHNOTIFICATION 7.
		 */
		public static final int INDEX_ID = 0;
		public static final int INDEX_NAME = 1;
		public static final int INDEX_ADDRESS = 2;
		public static final int INDEX_PORT = INDEX_ADDRESS + 1;
		public static final int INDEX_AUTOLOGIN = INDEX_PORT + 1;
		public static final int INDEX_USERNAME = INDEX_AUTOLOGIN + 1;
		public static final int INDEX_PASSWORD = INDEX_USERNAME + 1;
		public static final int INDEX_PUSHNOTIFICATION = INDEX_PASSWORD + 1;
		/**
		 * Folder names used when importing or exporting the sites database.
		 */
		public static final String IMPORT_PATH = "databases";
		public static final String EXPORT_PATH = "/iMon";
	}
	
	/**
	 * Schema of the stored-notifications database.
	 */
	public static final class NotificationDB {
		public static final String FILENAME = "notifications.db";
		public static final String TABLE = "notifications";
		public static final String COL_ID = BaseColumns._ID;
		public static final String COL_NAME = "name";
		public static final String COL_CHANNEL = "channel";
		public static final String COL_TYPE = "type";
		public static final String COL_DATETIME = "datetime";
		public static final String COL_ADDRESS = "address";
		public static final String COL_PORT = "port";
		public static final String COL_USERNAME = "username";
		public static final String COL_PASSWORD = "password";
		
		public static final int INDEX_ID = 0;
		public static final int INDEX_NAME = 1;
		/**
		 * Positions put type at 2 and channel at 3, the opposite of the order the column names are
		 * declared in, so queries reading by these indices must select type before channel.
		 */
		public static final int INDEX_TYPE = 2;
		public static final int INDEX_CHANNEL = 3;
		public static final int INDEX_DATETIME = 4;
		public static final int INDEX_ADDRESS = 5;
		public static final int INDEX_PORT = 6;
		public static final int INDEX_USERNAME = 7;
		public static final int INDEX_PASSWORD = 8;
	}

	/**
	 * Extra key under which a request code is passed.
	 */
	public static final String REQUESTCODE = "REQUESTCODE";

	/**
	 * Keys for Intent extras and Bundle entries; sender and receiver must use the same constant
	 * for a value to be found.
	 */
	public static final class Key {
		public static final String ISSETUP = "IsSetup";
		public static final String SITE = "site";
		public static final String SITE_INDEX = "siteIndex";
		public static final String ADDRESS = "Address";
		public static final String PORT = "Port";
		public static final String USERNAME = "Username";
		public static final String PASSWORD = "Password";
		public static final String MEDIA_PATH = "path";
		public static final String PLAY_REQUEST = "PlayRequest";
		public static final String PROGRESS = "progress";
		public static final String SELECTED_DATE = "SelectedDate";
		public static final String MODE = "Mode";
		public static final String TIMESTAMP = "Timestamp";
		public static final String SERVICE_TYPE = "ServiceType";
		public static final String VISIBLE = "Visible";
		public static final String CAMERA_COUNT = "CameraCount";
		public static final String HEIGHT = "Height";
		public static final String WIDTH = "Width";
		public static final String MEDIA_FRAME = "MediaFrame";
		public static final String MESSAGE_TYPE = "MessageType";
		public static final String EVENT_MASK = "EventMask";
		public static final String CAMERA_MASK = "CameraMask";
		public static final String MOBILE_NETWORK_ENABLED = "MobileNetworkEnabled";
		public static final String PLAYER_LAUNCHED = "PlayerLaunched";
		public static final String SOCKET_CHANNEL = "SocketChannel";
		public static final String SELECTED_CAMERA = "SelectedCamera";
		public static final String MEDIA_POSITION = "MediaPosition";
		public static final String NOTIFICATION_MSG = "Notification Message";
		public static final String NOTIFICATION_LIST = "Notification List";
		public static final String PAUSE_REASON = "PauseReason";
		public static final String NOTIFICATION_POPUP_INIT = "Notification Popup initiate";
	}

	/**
	 * Port assumed for a site when none is entered.
	 */
	public static final int DEFAULT_PORT	= 10101;

	/**
	 * Request codes for startActivityForResult, numbered ADD 0 up to DELETE_NOTIFICATION 7, so
	 * each result can be told apart in onActivityResult.
	 */
	public static final class RequestCode {
		public static final int ADD			= 0;
		public static final int EDIT		= ADD + 1;
		public static final int DELETE		= EDIT + 1;
		public static final int IMPORT		= DELETE + 1;
		public static final int EXPORT		= IMPORT + 1;
		public static final int SITE		= EXPORT + 1;
		public static final int EVENT_SEARCH = SITE + 1;
		public static final int DELETE_NOTIFICATION = EVENT_SEARCH + 1;
		
		/**
		 * Sits outside the 0-based chain so it can never equal a real request code.
		 */
		public static final int INVALID		= -1;
	}
	
	/**
	 * Tags passed to android.util.Log, one per area of the app.
	 */
	public static final class Log {
		public static final String	APP			= "App";
		public static final String	ASSERTION	= "Assertion";
		public static final String	CONNECTION	= "Connection";
		public static final String	PLAYBACK	= "Playback";
		public static final String	SETUP		= "Setup";
		public static final String	AUDIO		= "Audio";
		public static final String	LIVE		= "Live";
		public static final String	TIMETABLE	= "TimeTable";
		public static final String	NETWORK		= "Network";
	}

	/**
	 * Message codes sent through Handlers, in blocks: connection 0 and 2, live-stream events
	 * chained from 101, recording and playback at 201 to 211, and setup at 301.
	 */
	public static final class NetworkMessage {
		public static final int LOGIN_SUCCEED = 0;
		public static final int DISCONNECTED = 2;

		/**
		 * The chain runs from 101 up to SYSTEM_VIDEO_LOSS at 115; new entries keep codes unique
		 * only while the chain ends below 201.
		 */
		public static final int RECEIVED_CAMERAINFOLIST = 101;
		public static final int CAMERA_UPDATED_TITLE = RECEIVED_CAMERAINFOLIST + 1;
		public static final int CAMERA_UPDATED_STATUS = CAMERA_UPDATED_TITLE + 1;
		public static final int CAMERA_UPDATED_COVERTLEVEL = CAMERA_UPDATED_STATUS + 1;
		public static final int CAMERA_UPDATED_PTZ_AVAILABILITY = CAMERA_UPDATED_COVERTLEVEL	+ 1;
		
		public static final int EVENT_RECEIVED = CAMERA_UPDATED_PTZ_AVAILABILITY + 1;
		public static final int SYSTEMEVENT_RECEIVED = EVENT_RECEIVED + 1;

		public static final int RECEIVED_ALARMCOMMANDLIST = SYSTEMEVENT_RECEIVED + 1;
	
		public static final int CHANNEL_UPDATED_ALARMCOMMAND = RECEIVED_ALARMCOMMANDLIST + 1;
		public static final int LIVE_MEDIA_FRAME_RECEIVED = CHANNEL_UPDATED_ALARMCOMMAND + 1;
		public static final int EVENT_LIST_LIVE_QUERY_RESULT_RECEIVED = LIVE_MEDIA_FRAME_RECEIVED + 1;

		public static final int PUSH_NOTIFY_COMMAND_RECEIVED = EVENT_LIST_LIVE_QUERY_RESULT_RECEIVED + 1;
		public static final int MOTION_ZONE_COMMAND = PUSH_NOTIFY_COMMAND_RECEIVED + 1;
		
		public static final int SYSTEM_ALARM_INFO_RECEIVED = MOTION_ZONE_COMMAND + 1;
		public static final int SYSTEM_VIDEO_LOSS = SYSTEM_ALARM_INFO_RECEIVED + 1;
		
		public static final int RECORDING_CALENDAR_RECEIVED = 201;
		public static final int RECORDING_TIMESLICELIST_RECEIVED = 202;
		public static final int RECORDING_SECTIONLIST_RECEIVED = 203;
		public static final int EVENT_CALENDAR_RECEIVED = 204;
		public static final int EVENT_LIST_RECEIVED = 205;

		public static final int PLAYBACK_REQUESTED = 206;
		public static final int PLAYBACK_STARTED = 207;
		public static final int PLAYBACK_PAUSED = 208;
		public static final int PLAYBACK_MEDIA_FRAME_RECEIVED = 209;
		public static final int PLAYBACK_LAST_MEDIA_TIME = 210;
		public static final int PLAYBACK_CAMERA_TITLE_CHANGED = 211;

		public static final int SETUP_OSD_SIZE = 301;
		public static final int SETUP_SURFACE_UPDATED = 302;
	}

	/**
	 * Which kind of viewing is active: live video or recorded playback.
	 */
	public static enum Mode {
		Live,
		Playback
	}
}
