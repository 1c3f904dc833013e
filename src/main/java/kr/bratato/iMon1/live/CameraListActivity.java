/*
 * Lists the cameras held by the live service, colours each row by its status and covert level, and
 * starts MediaStreamPlayer in live mode for a tapped camera that is normal and not covert.
 * onCreate registers this activity with the live service and builds the view at once if the
 * service already has a camera list; otherwise the first camera message builds it. Camera messages
 * after that only refresh the adapter, which reads the service's list object directly.
 * _cameraRequested marks the one row that shows a progress spinner and is kept across state save
 * and restore under the key PlayerLaunched.
 */
package kr.bratato.iMon1.live;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import kr.bratato.iMon1.CameraList;
import kr.bratato.iMon1.GC;
import kr.bratato.iMon1.IMonApplication;
import kr.bratato.iMon1.MediaStreamPlayer;
import kr.bratato.iMon1.R;
import kr.bratato.iMon1.networkservice.INetworkListener;
import kr.bratato.network.CameraInfoList;

/**
 * 카메라 목록 액티비티
 */
public class CameraListActivity extends Activity implements INetworkListener
{
	/** InvalidCamera */
	private final static int INVALID_CAMERA = -1;
	
	/** 카메라목록 리스트뷰 */
	private ListView _listViewCamera = null;
	
	/** 카메라목록 어댑터 */
	private CameraListAdapter _adptListCamera = null;
	
	/** 어플리케이션 */
	private IMonApplication _app = null;
	
	/** 카메라목록 리스너 */
	private AdapterView.OnItemClickListener _listener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Reads the tapped row from the service's current list, and a camera that isn't normal
			// or is covert does nothing. The player gets the camera's own number, not the row
			// position.
			CameraInfoList.CameraInfo info = getListCamera().get(position);
			if((info.status == CameraInfoList.CameraStatus.CameraStatusNormal)
					&& (info.covertLevel == CameraInfoList.CameraCovertLevel.CameraCovertLevelNone))
			{
				Intent intent = new Intent(CameraListActivity.this, MediaStreamPlayer.class);
				intent.putExtra("Mode", GC.Mode.Live);
				intent.putExtra("SelectedCamera", info.number);
				startActivity(intent);
			}
		}
	};
	
	/** 스트림 요청한 카메라 */
	private int _cameraRequested = INVALID_CAMERA;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The indeterminate-progress window feature must be requested before setContentView, or
		// Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.cameralistactivity);
		
		_app = (IMonApplication)getApplication();
		_app.liveService().setListener(this);
		
		CameraList listCamera = getListCamera();
		if(listCamera != null)
			initListCamera(listCamera);
	}

	/** 카메라리스트를 리턴함 */
	private CameraList getListCamera()
	{
		return _app.liveService().cameraList();
	}

	/** 카메라리스트를 초기화함 */
	private void initListCamera(CameraList listCamera)
	{
		_listViewCamera = (ListView)findViewById(R.id.list);
		_listViewCamera.setDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_bright));

		// The adapter keeps a reference to the list it was given, so later changes to that object
		// show after notifyDataSetChanged.
		_adptListCamera = new CameraListAdapter(listCamera);
		_listViewCamera.setAdapter(_adptListCamera);
		_listViewCamera.setOnItemClickListener(_listener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Skipping super means this activity does not finish itself on a first Back press, and
		// returning false leaves the event unhandled here.
		if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
			return false;
		
		return super.onKeyDown(keyCode, event);
	}
	
	/** 카메라목록 진행상태를 지정함 */
	private void setCameraListItemProgressVisibility(int camera, boolean visible)
	{
		// A visible request takes effect only for a valid row index. With 3 cameras, camera 2 is
		// marked, but camera 5 leaves the previous mark as it was. Hiding always clears the mark.
		// Either way the adapter redraws, so this needs the adapter to exist.
		if(visible)
		{
			if((camera >= 0) && (camera < getListCamera().size()))
				_cameraRequested = camera;
		}
		else
			_cameraRequested = INVALID_CAMERA;
		
		_adptListCamera.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with setListener in onCreate, so a destroyed activity gets no more network
		// messages.
		_app.liveService().removeListener(this);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// onSaveInstanceState always writes this key, so INVALID_CAMERA (-1) round-trips and means
		// no row shows progress. Without a list yet, the row shows it once the list's view is built.
		_cameraRequested = savedInstanceState.getInt("PlayerLaunched");
		if((_cameraRequested != INVALID_CAMERA) && (_adptListCamera != null))
			setCameraListItemProgressVisibility(_cameraRequested, true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Writes the marked row, or INVALID_CAMERA when none is marked, for onRestoreInstanceState
		// to read back.
		outState.putInt("PlayerLaunched", _cameraRequested);
	}
	
	/** 네트워크 메시지를 수신 */
	@Override
	public void onReceiveMessage(Message msg)
	{
		// All five camera-change messages are treated alike. The first one builds the view from
		// the service's list, and later ones just redraw every row.
		switch(msg.what)
		{
		case GC.NetworkMessage.RECEIVED_CAMERAINFOLIST:
		case GC.NetworkMessage.CAMERA_UPDATED_TITLE:
		case GC.NetworkMessage.CAMERA_UPDATED_STATUS:
		case GC.NetworkMessage.CAMERA_UPDATED_COVERTLEVEL:
		case GC.NetworkMessage.CAMERA_UPDATED_PTZ_AVAILABILITY:
			if(_listViewCamera == null)
				initListCamera(_app.liveService().cameraList());
			else
				_adptListCamera.notifyDataSetChanged();
			break;
		}
	}
	
	/**
	 * 카메라목록 어댑터
	 */
	class CameraListAdapter extends BaseAdapter
	{
		/** 인플레이터 */
		private LayoutInflater _inflater = getLayoutInflater();
		
		/** 리소스 */
		private Resources _res = getResources();
		
		/** 리스트 */
		private CameraList _list = null;
		
		/** 생성자 */
		public CameraListAdapter(CameraList list)
		{
			_list = list;
		}

		@Override
		public int getCount()
		{
			return _list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return _list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
				convertView = _inflater.inflate(R.layout.camera, null);
			
			TextView view = (TextView)convertView.findViewById(R.id.name);
			view.setText(_list.title(position));
			view.setTextColor(_res.getColor(getTextColorID(_list.get(position))));
			
			ProgressBar progress = (ProgressBar)convertView.findViewById(R.id.progress);
			// Only the row equal to _cameraRequested shows the spinner. INVISIBLE, unlike GONE,
			// keeps the spinner's space, so the row text does not shift.
			if(position == _cameraRequested)
				progress.setVisibility(View.VISIBLE);
			else
				progress.setVisibility(View.INVISIBLE);
			
			return convertView;
		}
		
		/** 카메라목록 아이템의 글자 색상 ID를 리턴함 */
		private int getTextColorID(CameraInfoList.CameraInfo info)
		{
			// Normal and not covert gives the regular text colour, and normal but covert gives
			// light gray, matching the rows onItemClick accepts or ignores. Inactive stays light
			// gray, video loss is red, and any other status uses the regular colour.
			int textColorID = R.color.textLightGray;

			if(info.status == CameraInfoList.CameraStatus.CameraStatusNormal)
			{
				if(info.covertLevel == CameraInfoList.CameraCovertLevel.CameraCovertLevelNone)
					textColorID = R.color.text;
			}
			else if(info.status == CameraInfoList.CameraStatus.CameraStatusInactive)
				;
			else if(info.status == CameraInfoList.CameraStatus.CameraStatusVideoLoss)
				textColorID = R.color.textRed;
			else
				textColorID = R.color.text;
			
			return textColorID;
		}
	}
}
