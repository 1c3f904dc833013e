/*
 * Keeps the chosen event types in one EventMask that starts with every type set. Row clicks flip a
 * checkbox and the matching mask entry, and setEventTypeMask replaces the whole selection. The
 * adapter maps rows to EventMaskType constants and redraws each row's icon, name and checkbox from
 * the mask.
 */
package kr.bratato.iMon1.playback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import kr.bratato.iMon1.IMonApplication;
import kr.bratato.iMon1.R;
import kr.bratato.network.playback.EventMask;
import kr.bratato.network.playback.EventMask.EventMaskType;

/**
 * One row per event type, with icon, name and checkbox. OK reports a copy of the dialog's mask;
 * Cancel reports nothing.
 */
public class SelectEventTypeDialog extends AlertDialog {
    private Context _context;
    private OnEventTypeSelectListener _listener;
    private EventTypeListAdapter _adptList;
    /**
     * Shared by the adapter, the click listener and OK. setEventTypeMask changes its contents but
     * never the reference.
     */
    private EventMask _eventMask;


    /////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////////////////////////////////////////////////
    public SelectEventTypeDialog(Context context, OnEventTypeSelectListener listener) {
        super(context);

        _context = context;
        _listener = listener;
        _eventMask = new EventMask();
        // All event types start selected until setEventTypeMask says otherwise.
        _eventMask.setEventMask(EventMaskType.MaskTypeAll);
        setTitle(context.getResources().getString(R.string.title_selectEventType));       

        View view = LayoutInflater.from(context).inflate(R.layout.listdialog, null);
        setView(view);
        ListView list = (ListView) view.findViewById(R.id.list);
        _adptList = new EventTypeListAdapter();
        list.setAdapter(_adptList);
        list.setOnItemClickListener(new OnEventTypeClickListener());
        initButtons();
    }

    private void initButtons() {
        setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes a copy, so later clicks in the dialog leave the listener's object alone.
                _listener.eventTypeSelected((EventMask) new EventMask().or(_eventMask));
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, _context.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }


    public void setEventTypeMask(EventMask eventMask) {
        // Clearing and then ORing copies the argument's entries into the existing mask, and the
        // rows are then redrawn from it.
        _eventMask.resetAll();
        _eventMask.or(eventMask);
        _adptList.notifyDataSetChanged();
    }



    /////////////////////////////////////////////////////////////////////////////////////
    // Definitions
    /////////////////////////////////////////////////////////////////////////////////////
    public interface OnEventTypeSelectListener {
        public void eventTypeSelected(EventMask eventMask);
    }
    private class EventTypeListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Every EventMaskType constant is listed except the first and the last.
            return EventMask.EventMaskType.values().length - 2;
        }

        @Override
        public Object getItem(int position) {
            // Row p shows constant p+1, which skips the first constant. With six constants, the
            // four rows show constants 1 to 4.
            return EventMask.EventMaskType.values()[position + 1];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows get their icon, name and checkbox set again each time, so nothing
            // carries over from another type.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.eventtype, null);
            EventMaskType eventMaskType = (EventMaskType) getItem(position);
            // The icon resource comes from IMonApplication's mapping for the row's type.
            Drawable eventTypeIcon = _context.getResources().getDrawable(IMonApplication.drawableByEventMaskType(eventMaskType));
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            icon.setBackgroundDrawable(eventTypeIcon);
            TextView text = (TextView) convertView.findViewById(R.id.text);
            text.setText(EventMaskType.eventTypeName((EventMaskType) getItem(position)));
            CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
            check.setChecked(_eventMask.isEventMaskSet(eventMaskType));
            return convertView;
        }
    }
    private class OnEventTypeClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CheckBox check = (CheckBox) view.findViewById(R.id.check);
            check.setChecked(!check.isChecked());
            // The position is turned into its event type through the adapter, so the same +1
            // offset applies here as in the list.
            EventMaskType eventMaskType = (EventMaskType) _adptList.getItem(position);
            if (check.isChecked())
                _eventMask.setEventMask(eventMaskType);
            else
                _eventMask.resetEventMask(eventMaskType);
            // OK is disabled whenever no event type is selected.
            getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(_eventMask.setCount() > 0);
        }
    }
}
