/*
 * Stores sites (name, address, port, login and push flags, username and password) in a SQLite
 * table named sites, and copies that database file to and from external storage. One shared
 * instance from getInstance runs every statement through the base class's query and execSQL, and
 * the nested open helper creates the table or adds the pushnotification column on upgrade.
 * Passwords are written as Base64 text; getSite decodes them, while getSiteEncoded returns them as
 * stored. Flags are kept as INTEGER 1 or 0. Import and export close the database around the file
 * copy and then reopen it.
 */
package kr.bratato.iMon1;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.bratato.base.Base64;

/** site database manager
 */
public class SiteDBManager extends DBManager
{
    ///////////////////////////////////////////////////////////////////////////////////////////////

    static private SiteDBManager  _instance             = null;

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private SiteDBManager()
    {
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    static public SiteDBManager getInstance()
    {
        // Created on the first call; every later call returns the same object, with no locking
        // between threads.
        if (_instance == null)
        {
            _instance = new SiteDBManager();
        }
        return _instance;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // overrides

    @Override
    protected SQLiteDatabase createDBOpenHelper()
    {
        // Opening for writing makes SQLiteOpenHelper run onCreate for a new file or onUpgrade for
        // one at a lower version.
        return new SiteDBOpenHelper(_context).getWritableDatabase();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public Cursor getAllSites()
    {
        // Returns every row with all columns, _id included; the caller owns the cursor and must
        // close it.
        String sql = String.format("SELECT * FROM %s", "sites");
        return query(sql, null);
    }

    public int getSiteCount()
    {
        // Counts by running the full query and closing its cursor at once, so no cursor stays
        // open.
        Cursor cursor   = getAllSites();
        int count       = cursor.getCount();
        cursor.close();
        return count;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public boolean addSite(Site site)
    {
        // Forwards the site's fields; password must not be null, because the long form calls
        // getBytes on it.
        return addSite(site.name, site.address, site.port, site.autoLogin, site.username,
                site.password, site.pushnotification);
    }

    public boolean addSite(String name,
                            String address,
                            int port,
                            boolean autoLogin,
                            String username,
                            String password,
                            boolean pushnotification)
    {
        // SQLite has no boolean type, so true is stored as 1 and false as 0; getSiteEncoded reads
        // back only 1 as true.
        int autoLogin_              = autoLogin ? 1 : 0;
        int pushnotification_       = pushnotification ? 1 : 0;

        // The order of args must match the table's columns after _id. The password is turned into
        // bytes with the platform default charset and stored as Base64 text.
        Object[] args   = new Object[] {name, address, port, autoLogin_, username, Base64.encodeBytes(password.getBytes()), pushnotification_};
        boolean fRet    = true;
        try
        {
            // Binding null to _id lets the INTEGER PRIMARY KEY AUTOINCREMENT column assign the
            // next id.
            String sql  = String.format("INSERT INTO %s VALUES(null, ?, ?, ?, ?, ?, ?, ?)", "sites");
            execSQL(sql, args);
        }
        catch(SQLException ex)
        {
            // A failed insert is logged and reported as false instead of being thrown.
            Log.v("App", ex.toString());
            fRet        = false;
        }
        return fRet;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public boolean updateSite(long _id, Site site)
    {
        return updateSite(_id,
                site.name, site.address, site.port, site.autoLogin, site.username, site.password,
                site.pushnotification);
    }

    public boolean updateSite(long _id,
                            String name,
                            String address,
                            int port,
                            boolean autoLogin,
                            String username,
                            String password,
                            boolean pushnotification)
    {
        boolean fRet    = true;
        try
        {
            // Table and column names are filled in by format, while the values go through the
            // eight ? placeholders, the last of which is _id.
            String sql  = String.format("UPDATE %s SET %s = ?, %s = ?, %s = ?, %s = ?, %s = ?, %s = ?, %s = ? WHERE _id = ?",
                    "sites", "name", "address", "port", "autoLogin", "username", "password", "pushnotification");
            Object[] args = new Object[] {name, address, port, autoLogin ? 1:0, username, Base64.encodeBytes(password.getBytes()), pushnotification ? 1:0, _id};
            execSQL(sql, args);
        }
        catch(SQLException ex)
        {
            // Failure is reported as false, without the logging that addSite does.
            fRet        = false;
        }
        return fRet;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void deleteSite(long _id)
    {
        try
        {
            // An id with no matching row changes nothing; any SQLException is caught and ignored,
            // so the caller gets no result.
            String sql      = String.format("DELETE FROM %s WHERE _id = ?", "sites");
            Object[] args   = new Object[] { _id };
            execSQL(sql, args);
        }
        catch (SQLException ex)
        {
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public Site getSite(long _id)
    {
        // Reads the row as stored, then decodes the Base64 password back to text; if decoding
        // fails, the error is logged and password keeps the encoded text.
        Site site = getSiteEncoded(_id);
        if (site != null)
        {
            try
            {
                site.password   = new String(Base64.decode(site.password));
            }
            catch (IOException ex)
            {
                Log.v("App", ex.toString());
            }
        }
        return site;
    }

    /**
     * Returns null when no row has that _id, because moveToFirst is false on an empty cursor.
     * Columns are read by the fixed indexes in GC.SiteDB, which must match the column order
     * created in SiteDBOpenHelper.onCreate.
     */
    public Site getSiteEncoded(long _id)
    {
        Site site       = null;
        Cursor cursor   = getSiteCursor(_id);
        if (cursor.moveToFirst())
        {
            // retrieve
            site                    = new Site();
            site.name               = cursor.getString(GC.SiteDB.INDEX_NAME);
            site.address            = cursor.getString(GC.SiteDB.INDEX_ADDRESS);
            site.port               = cursor.getInt(GC.SiteDB.INDEX_PORT);
            site.autoLogin          = cursor.getInt(GC.SiteDB.INDEX_AUTOLOGIN) == 1;
            site.username           = cursor.getString(GC.SiteDB.INDEX_USERNAME);
            site.password           = cursor.getString(GC.SiteDB.INDEX_PASSWORD);
            site.pushnotification   = cursor.getInt(GC.SiteDB.INDEX_PUSHNOTIFICATION) == 1;
        }
        cursor.close();
        return site;
    }

    public Cursor getSiteCursor(long _id)
    {
        Cursor cursor = null;
        try
        {
            String sql      = String.format("SELECT * FROM %s WHERE _id = ?", "sites");
            // The id is bound as a string because query takes String arguments; the INTEGER
            // affinity of _id still makes the comparison numeric.
            String[] args   = new String[] { Long.toString(_id) };
            cursor          = query(sql, args);
        }
        catch (SQLException ex)
        {
        }
        return cursor;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public boolean importDB()
    {
        // open
        if (!isOpened())
        {
            // Makes sure the database is open before the copy, which closes it and opens it again.
            open();
        }

        // from, to
        String fileFrom = Environment.getExternalStorageDirectory().getAbsolutePath() + "/iMon" + "/" + "sites.db";
        // The source is the file that exportDB writes, and the target is the live database file,
        // so an import replaces every current site with the file's rows.
        String fileTo   = path();

        boolean fRet    = true;
        try
        {
            copyDB(fileFrom, fileTo);
        }
        catch (Exception ex)
        {
            // Any failure, such as a missing source file, is reported as false.
            fRet    = false;
        }
        return fRet;
    }

    public boolean exportDB()
    {
        // open
        if (!isOpened())
        {
            open();
        }

        // from, to
        String fileFrom = path();
        // The iMon folder at the root of external storage, which is the same file that importDB
        // reads.
        String pathTo   = Environment.getExternalStorageDirectory().getAbsolutePath() + "/iMon" + "/";
        String fileTo   = pathTo + "sites.db";

        // ensure path
        File path = new File(pathTo);

        // The result of mkdirs is not checked, so a folder that cannot be made shows up as a
        // failure when the output stream opens.
        boolean fRet    = true;
        try
        {
            // path
            path.mkdirs();

            // do
            copyDB(fileFrom, fileTo);
        }
        catch (Exception ex)
        {
            fRet    = false;
        }
        return fRet;
    }

    /**
     * Opens the source before closing the database, so a missing source throws while the database
     * is still open and fReopen stays false. After the close, the target is overwritten in
     * 1024-byte chunks. Every stream is closed in finally, with close errors ignored, and the
     * database is reopened whenever it was closed, whether or not the copy succeeded.
     */
    private void copyDB(String fileFrom, String fileTo) throws Exception
    {
        FileInputStream     fis     = null;
        FileOutputStream    fos     = null;
        BufferedInputStream bin     = null;
        BufferedOutputStream bout   = null;
        boolean fReopen             = false;
        try
        {
            // streams
            fis     = new FileInputStream(fileFrom);
            bin     = new BufferedInputStream(fis);

            // close
            close();
            // Set right after close, so that finally reopens the database only when this method
            // has closed it.
            fReopen = true;

            // streams
            fos     = new FileOutputStream(fileTo);
            bout    = new BufferedOutputStream(fos);

            // do copy
            byte[] buf = new byte[1024];
            int read;
            // read returns -1 at end of file; each pass writes only the bytes actually read, so
            // the last partial chunk is copied exactly.
            while ((read = bin.read(buf, 0, buf.length)) != -1)
            {
                bout.write(buf, 0, read);
            }
        }
        catch (Exception ex)
        {
            // Rethrown so the caller returns false; finally still closes the streams and reopens
            // the database.
            throw ex;
        }
        finally
        {
            // close
            if (bout != null)
            {
                try { bout.close(); } catch (Exception ex2) {}
            }
            if (fos != null)
            {
                try { fos.close(); } catch (Exception ex2) {}
            }
            if (bin != null)
            {
                try { bin.close(); } catch (Exception ex2) {}
            }
            if (fis != null)
            {
                try { fis.close(); } catch (Exception ex2) {}
            }

            // reopen
            if (fReopen)
            {
                open();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    class SiteDBOpenHelper extends SQLiteOpenHelper
    {
        ///////////////////////////////////////////////////////////////////////////////////////////

        public SiteDBOpenHelper(Context c)
        {
            // Schema version 2: a file made at version 1 gets onUpgrade when it is opened, while a
            // new file gets onCreate with all eight columns.
            super(c, "sites.db", null, 2);
        }

        ///////////////////////////////////////////////////////////////////////////////////////////
        // overrides

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // This column order fixes the positional INSERT in addSite and the read indexes in
            // GC.SiteDB.
            String sql = String.format("CREATE TABLE %s ( _id INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s INTEGER)",
                    "sites", "name", "address", "port", "autoLogin", "username", "password", "pushnotification");
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int nVerOld, int nVerNew)
        {
            // Every upgrade runs the version 2 step whatever the old and new versions are, and
            // that step does nothing if the column already exists.
            upgradeVersion2(db);
        }

        private void upgradeVersion2(SQLiteDatabase db)
        {
            String sql = String.format("SELECT * FROM %s", "sites");
            Cursor c;
            // do ... while (false) runs once and lets break skip the ALTER. getColumnIndex returns
            // -1 only when the column is absent, and only then is pushnotification added, which
            // leaves it NULL in existing rows.
            do
            {
                c                   = db.rawQuery(sql, null);
                if (c == null)
                {
                    break;
                }

                int i               = c.getColumnIndex("pushnotification");
                if (i != -1)
                {
                    break;
                }

                String sqlUpgrade   = String.format("ALTER TABLE %s ADD %s INTEGER", "sites", "pushnotification");
                db.execSQL(sqlUpgrade);

            } while (false);
        }

        ///////////////////////////////////////////////////////////////////////////////////////////
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
}

///////////////////////////////////////////////////////////////////////////////////////////////////
