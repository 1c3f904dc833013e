/*
 * Lists every stored site by name and opens the edit screen for the one that is tapped. onCreate
 * binds a cursor from the shared site database manager to the list, and each row shows its "name"
 * column in the row layout's name view. A tap starts the editor with the EDIT request code and the
 * row id. An OK result closes this picker, so control returns to whatever opened it.
 */
package kr.bratato.iMon1;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

///////////////////////////////////////////////////////////////////////////////////////////////////

public class SelectSiteToEditActivity extends Activity
{
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private ListView            _listSites;

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // root view
        setContentView(R.layout.selectsitetoeditactivity);

        // member variables
        _listSites          = (ListView)findViewById(R.id.listSites);

        // properties
        _listSites.setDivider(
                getResources().getDrawable(android.R.drawable.divider_horizontal_bright));
        // The activity takes charge of this cursor's lifecycle; SimpleCursorAdapter needs a column
        // named _id, which SELECT * on the sites table supplies.
        Cursor cursor = SiteDBManager.getInstance().getAllSites();
        startManagingCursor(cursor);
        _listSites.setAdapter(new SimpleCursorAdapter(this, R.layout.site, cursor,
                new String[] {"name"}, new int[] {R.id.name}));
        _listSites.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long id)
            {
                // call activity
                Intent intent = new Intent(SelectSiteToEditActivity.this,
                        AddEditSiteActivity.class);
                intent.putExtra("REQUESTCODE", GC.RequestCode.EDIT);
                // The adapter passes the tapped row's _id column value as id, so the extra
                // identifies the site in the database.
                intent.putExtra("_id", id);
                startActivityForResult(intent, GC.RequestCode.EDIT);
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK ends this screen; any other result, such as a cancelled edit, leaves the
        // list shown for another choice.
        if (resultCode == RESULT_OK)
        {
            finish();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
}

///////////////////////////////////////////////////////////////////////////////////////////////////
