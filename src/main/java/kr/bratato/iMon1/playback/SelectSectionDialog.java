/*
 * Lists recording sections and reports the tapped one together with a channel mask. init must be
 * called before the dialog is shown, to supply the section IDs and the mask. The adapter reads the
 * list, and each row's item ID is the section ID itself. A tap passes that ID and the mask to the
 * listener and then closes the dialog.
 */
package kr.bratato.iMon1.playback;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.bratato.base.Assertion;
import kr.bratato.base.BitMask32;
import kr.bratato.iMon1.R;

public class SelectSectionDialog extends AlertDialog {
    /**
     * Section IDs from init, held by reference; null until init is called.
     */
    private ArrayList<Long> _sections;
    /**
     * Passed back unchanged with whichever section is tapped.
     */
    private BitMask32 _channelMask;
    private OnSectionSelectedListener _listener;


    /////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////////////////////////////////////////////////
    public SelectSectionDialog(Context context, OnSectionSelectedListener listener) {
        super(context);

        setTitle(context.getResources().getString(R.string.title_selectSection));       
        
        View view = LayoutInflater.from(context).inflate(R.layout.listdialog, null);
        setView(view);
        _listener = listener;
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(new SectionListAdapter());
        list.setOnItemClickListener(new OnSectionListClickListener());
    }


    /**
     * Stores both arguments as given, without copying them.
     */
    public void init(ArrayList<Long> sections, BitMask32 channelMask) {
        _sections = sections;
        _channelMask = channelMask;
    }


    /////////////////////////////////////////////////////////////////////////////////////
    // Definitions
    /////////////////////////////////////////////////////////////////////////////////////
    public interface OnSectionSelectedListener {
        public void sectionSelected(long sectionID, BitMask32 channelMask);
    }
    private class OnSectionListClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // id is the row's item ID, which getItemId sets to the section value itself rather
            // than the row number.
            _listener.sectionSelected(id, _channelMask);
            // cancel closes the dialog after a pick, so one tap reports exactly one section.
            cancel();
        }
    }
    private class SectionListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // With no sections before init the list has zero rows, so getView, which asserts that
            // the list is set, is not reached.
            return _sections != null ? _sections.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return _sections != null ? _sections.get(position) : position;
        }

        @Override
        public long getItemId(int position) {
            return _sections != null ? _sections.get(position) : position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Assertion.assertTrue(_sections != null);
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.section, null);
            TextView text = (TextView) convertView.findViewById(R.id.text);
            // The label is the one-based row number, not the section ID; row 0 reads Section 1.
            text.setText(String.format("Section %d", position + 1));
            return convertView;
        }
    }
}
