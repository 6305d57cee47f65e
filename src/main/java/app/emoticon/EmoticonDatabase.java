/*
 * Keeps the emoticon data in a SQLite file in the app's files directory, filled by copying an
 * asset of the same name, with a three-digit version number in the file name. copyIfMissing copies
 * the asset only when the current version's file cannot be opened. migrateDatabase copies the new
 * asset, carries favorites and user-made entries over from an older version's file, and then
 * deletes that file. openDatabase opens the current file into the database field, and close
 * releases it together with the helper's own connection. onCreate and onUpgrade are empty, so
 * SQLiteOpenHelper versioning does nothing to the data file.
 */
package app.emoticon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import gjn.jacob.textemoticons.MyApplication;
import gjn.jacob.textemoticons.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EmoticonDatabase extends SQLiteOpenHelper {

    // App emoticon database stuff
    public SQLiteDatabase database;
    public final Context context;
    /**
     * These static fields are computed once, when the class first loads, so MyApplication.context must
     * already be usable by then.
     */
    public static String DB_PATH = MyApplication.context.getFilesDir().getPath() + "/";
    public static String DB_NAME_PREFIX = MyApplication.context.getResources().getString(R.string.db_name_prefix);
    public static int DB_VERSION = MyApplication.context.getResources().getInteger(R.integer.db_verion);
    /**
     * For example, prefix "emo_" with version 7 gives "emo_007.db". %03d only pads, so version
     * 1234 would give "emo_1234.db".
     */
    public static String DB_NAME = String.format("%s%03d.db", DB_NAME_PREFIX, DB_VERSION);  // File name of the database for the current version.

    // method to migrate the database from previous version to the current version
    public void migrateDatabase(int prev_db_version, int cur_db_version) throws IOException {
        // Overwrites the current-version file with the packaged asset, so the favorites and
        // entries below are applied to fresh data.
        this.copyFromAssets();

        String prev_db_name = String.format("%s%03d.db", DB_NAME_PREFIX, prev_db_version);
        String cur_db_name = String.format("%s%03d.db", DB_NAME_PREFIX, cur_db_version);

        // Without a create flag, both opens throw SQLiteException if their file is missing, so the
        // old version's file must still exist.
        SQLiteDatabase prev_db = SQLiteDatabase.openDatabase(EmoticonDatabase.DB_PATH + prev_db_name, null, SQLiteDatabase.OPEN_READWRITE);
        SQLiteDatabase cur_db = SQLiteDatabase.openDatabase(EmoticonDatabase.DB_PATH + cur_db_name, null, SQLiteDatabase.OPEN_READWRITE);

        // Each old favorite's flag and time are written onto the row with the same _id in the new
        // file. A favorite whose _id is absent there updates no row and is dropped.
        Cursor cursor = prev_db.rawQuery("SELECT * FROM emoticon_list WHERE favorite=1 ORDER BY favorite_update_time DESC", null);
        for(int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            // Reads the row id from column 0, so the old table must have _id as its first column.
            int _id = cursor.getInt(0);
            long favorite_update_time = cursor.getLong(cursor.getColumnIndex("favorite_update_time"));

            ContentValues values = new ContentValues();
            values.put("favorite", 1);
            values.put("favorite_update_time", favorite_update_time);
            cur_db.update("emoticon_list", values, "_id="+String.valueOf(_id), null);
        }
        cursor.close();

        // User-made rows are inserted, not matched, so they get new _id values in the current
        // file.
        cursor = prev_db.rawQuery("SELECT * FROM emoticon_list_diy ORDER BY creation_time DESC", null);
        for(int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            String content = cursor.getString(cursor.getColumnIndex("content"));
            long creation_time = cursor.getLong(cursor.getColumnIndex("creation_time"));

            ContentValues values = new ContentValues();
            values.put("content", content);
            values.put("creation_time", creation_time);
            cur_db.insert("emoticon_list_diy", null, values);
        }
        cursor.close();
        prev_db.close();
        cur_db.close();

        // The helper's file under databases/, then the previous data file under DB_PATH
        this.context.deleteDatabase(prev_db_name);
        SQLiteDatabase.deleteDatabase(new File(EmoticonDatabase.DB_PATH + prev_db_name));
    }

    public void copyIfMissing() throws IOException {
        // Any SQLiteException on open counts as absent, not just a missing file, and leads to a
        // fresh copy over the path.
        boolean dbExist = false;
        SQLiteDatabase checkDB = null;
        try {
            String myPath = DB_PATH + DB_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            //database does't exist yet.
        }
        if (checkDB != null) {
            checkDB.close();
            dbExist = true;
        }

        if (!dbExist) {
            // Opens, and if needed creates, the helper's own database named DB_NAME before the
            // asset is copied into DB_PATH.
            this.getWritableDatabase();
            try {
                this.copyFromAssets();
            } catch (IOException e) {
                // The IOException becomes an Error, so a caller's IOException handling will not
                // catch a failed copy.
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Overwrites any existing file at the target path, since FileOutputStream truncates it.
     */
    public final void copyFromAssets() throws IOException {
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            // Open your local db as the input stream
            myInput = this.context.getAssets().open(DB_NAME);

            // Path of the database copy
            String outFileName = DB_PATH + DB_NAME;

            // Open the target file as the output stream
            myOutput = new FileOutputStream(outFileName);

            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop. Each pass writes only the
            // bytes actually read, at most 1024.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            //Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (IOException e) {
            throw e;
        } finally {
            // Closes them on an error too; closing a closed stream again does nothing.
            if (myOutput != null) myOutput.close();
            if (myInput != null) myInput.close();
        }
    }

    public EmoticonDatabase(Context context) {
        // The helper gets the same name and version as the data file, but its empty callbacks
        // leave its own database without tables.
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    public void openDatabase() {
        // Opens the copied file directly by path, so copyIfMissing or migrateDatabase must have
        // created it first, or this throws.
        database = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public synchronized void close() {
        // database stays null until openDatabase runs, hence the check.
        if (database != null)
            database.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) { }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) { }
}
