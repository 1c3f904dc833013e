/*
 * Keeps the camera choice in a single BitMask32 in which bit i stands for camera i+1. The mask
 * starts with every camera set and can be replaced as a whole by setCameraMask. Row clicks flip it
 * one bit at a time, while the adapter redraws each checkbox from it.
 */
package kr.bratato.iMon1.playback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import kr.bratato.base.BitMask32;
import kr.bratato.iMon1.R;

/**
 * One checkbox per camera. OK hands a copy of the dialog's mask to the listener; Cancel leaves it
 * unreported.
 */
public class SelectCameraMaskDialog extends AlertDialog {
    private Context _context;
    private OnCameraMaskSelectListener _listener;
    private CameraMaskListAdapter _adptCameraMaskList;
    /**
     * The one mask that the adapter, the click listener and the OK button all read. setCameraMask
     * changes its contents but never the reference.
     */
    private BitMask32 _cameraMask;
    private int _cameraCount;


    /////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////////////////////////////////////////////////
    public SelectCameraMaskDialog(Context context, int cameraCount, OnCameraMaskSelectListener listener) {
        super(context);

        _context = context;
        _listener = listener;
        initCameraMask(cameraCount);
        setTitle(_context.getResources().getString(R.string.title_selectCameraMask));

        View view = LayoutInflater.from(context).inflate(R.layout.listdialog, null);
        setView(view);
        ListView list = (ListView) view.findViewById(R.id.list);
        _adptCameraMaskList = new CameraMaskListAdapter();
        list.setAdapter(_adptCameraMaskList);
        list.setOnItemClickListener(new OnCameraMaskListClickListener());
        initButtons();
    }
    /**
     * Sets bits 0 to cameraCount-1, so all cameras start selected; with cameraCount 4, bits 0 to 3
     * are set. A count of zero leaves both the mask and the list empty.
     */
    private void initCameraMask(int cameraCount) {
        _cameraCount = cameraCount;
        _cameraMask = new BitMask32();
        for (int i = 0; i < _cameraCount; i++)
            _cameraMask.set(i);
    }
    private void initButtons() {
        setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes a copy, so later clicks in the dialog leave the listener's object alone.
                _listener.cameraMaskSelected(new BitMask32(_cameraMask.asInt()));
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, _context.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }


    public void setCameraMask(BitMask32 cameraMask) {
        // Clearing and then ORing in the argument makes the contents equal the given mask, while
        // the same object stays shared with the adapter. The list is then redrawn from it.
        _cameraMask.resetAll();
        _cameraMask.or(cameraMask);
        _adptCameraMaskList.notifyDataSetChanged();
    }


    /////////////////////////////////////////////////////////////////////////////////////
    // Definitions
    /////////////////////////////////////////////////////////////////////////////////////
    public interface OnCameraMaskSelectListener {
        public void cameraMaskSelected(BitMask32 cameraMask);
    }
    private class CameraMaskListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The row count is the camera count given to the constructor; item and ID are just the
            // position.
            return _cameraCount;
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
            // Rows are recycled, so the checkbox is set from the mask every time rather than kept
            // from the row's previous camera.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.cameramask, null);
            TextView text = (TextView) convertView.findViewById(R.id.text);
            // Labels are one-based: position 0 reads Camera 1.
            text.setText(String.format("Camera %d", position + 1));
            CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
            check.setChecked(_cameraMask.isSet(position));
            return convertView;
        }
    }
    private class OnCameraMaskListClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CheckBox check = (CheckBox) view.findViewById(R.id.check);
            // The clicked row's checkbox is flipped first, and the mask bit then follows its new
            // state.
            check.setChecked(!check.isChecked());
            if (check.isChecked())
                _cameraMask.set(position);
            else
                _cameraMask.reset(position);
            // OK is disabled whenever no camera is selected, so an empty mask cannot be reported.
            getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(_cameraMask.setCount() > 0);
        }
    }    
}
