/*
 * Lets the user pick saved sites from a checkable list and delete them from the site database. A
 * cursor from SiteDBManager fills the list; tapping a row either rejects the pick with a dialog,
 * when that site has push notification on, or re-evaluates whether Delete should be enabled.
 * Delete removes every checked row by its cursor id and finishes with RESULT_OK, while Cancel
 * finishes with RESULT_CANCELED and touches nothing.
 */
package kr.bratato.iMon1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class DeleteSiteActivity extends Activity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deletesiteactivity);
		
		_listSites = (ListView) findViewById(R.id.listSites);
		_listSites.setDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_bright));
		_btnDelete = (Button) findViewById(R.id.delete);
		_res = getResources();
		
		Cursor cursor = SiteDBManager.getInstance().getAllSites();
		// Hands the cursor's lifecycle to the activity, so it is deactivated, requeried and closed
		// along with the activity and is never closed by this class.
		startManagingCursor(cursor);
		// SimpleCursorAdapter needs an _id column in the cursor, and getItemIdAtPosition returns
		// that _id, which is the value passed to deleteSite and getSite.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(
			this, 
			R.layout.sitedelete, 
			cursor, 
			new String[] { GC.SiteDB.COL_NAME },
			new int[] { R.id.name });
		_listSites.setAdapter(adapter);
		_listSites.setOnItemClickListener(_listenerListSitesItemClick);
		
		
		_btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SiteDBManager siteDBManager = SiteDBManager.getInstance();
				
				// The array can hold positions that were checked and later unchecked, stored with
				// false, so each entry's value is tested rather than only its key.
				SparseBooleanArray checked = _listSites.getCheckedItemPositions();
				for(int i = 0; i < checked.size(); i++)
				{
					int index = checked.keyAt(i);
					if (false == checked.get(index)) continue;
					
					siteDBManager.deleteSite(_listSites.getItemIdAtPosition(index));
				}
				
				// Deletions are already done at this point, so the caller gets RESULT_OK even if
				// nothing was checked.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		
		View cancel = findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}
	
	
	@Override
	protected void 
	onRestoreInstanceState(Bundle savedInstanceState)
	{
		// super restores the list's checked positions first; reading them before this call would
		// see an empty selection and wrongly disable Delete.
		super.onRestoreInstanceState(savedInstanceState);	
		_btnDelete.setEnabled(hasCheckedItems(_listSites));
	}
	
	/**
	 * Scans the list's checked-position map and returns true on the first entry still marked true;
	 * false when the map is empty or every entry is false.
	 */
	private boolean hasCheckedItems(ListView list)
	{
		SparseBooleanArray checked = list.getCheckedItemPositions();
		for (int i = 0; i < checked.size(); i++)
		{
			int index = checked.keyAt(i);
			if (checked.get(index))
			{
				Log.v(GC.Log.APP, "DeleteSiteList has some checked items!");
				return true;
			}
		}
		
		Log.v(GC.Log.APP, "DeleteSiteList doesn't have any checked item");
		return false;
	}
	
	/**
	 * Loads the site row for a cursor id and reports its push-notification flag; the click
	 * listener uses this to keep such sites from being selected.
	 */
	private boolean hasCheckedPushNotification(long id)
	{
		SiteDBManager manager = SiteDBManager.getInstance();
		Site site;
		site = manager.getSite(id);
		return site.pushnotification;
	}
			   
	/**
	 * A tap has already toggled the row's check state by the time this runs, so the push branch
	 * undoes the check rather than preventing it.
	 */
	AdapterView.OnItemClickListener _listenerListSitesItemClick = new AdapterView.OnItemClickListener()	{
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (hasCheckedPushNotification(_listSites.getItemIdAtPosition(position)))
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(DeleteSiteActivity.this);
				alert.setTitle(_res.getString(R.string.delete_failed_title));
				alert.setMessage(_res.getString(R.string.delete_failed_by_push_content));
				alert.setPositiveButton(_res.getString(R.string.button_ok), null);
				alert.create().show();
				((ListView) parent).setItemChecked(position, false);
			}
			else
			{
				_btnDelete.setEnabled(hasCheckedItems((ListView) parent));
			}
		}
	};
	
	/**
	 * List of sites backed by the managed cursor; its checked positions decide both the enabled
	 * state of Delete and which rows are deleted.
	 */
	private ListView	_listSites;
	private Button		_btnDelete;
	private Resources	_res;
}
