/*
 * Shows the favorite emoticons from a SQLite table in a list and lets the user send, copy,
 * unfavorite or edit them. onViewCreated opens the database and fills static fields that the
 * static MeasureTextSizeTask and SelectionDialog read, so it must run before either of them. Rows
 * are not bound until MeasureTextSizeTask has queried the favorites, measured one text size per
 * row and handed the cursor to the adapter. setUserVisibleHint reruns that task when the favorites
 * differ in count or first id from what the adapter holds. A tap sends the text to the saved
 * messenger, or to one chosen from MainActivity's share targets and then saved; a long press opens
 * SelectionDialog.
 */
package app.emoticon;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import gjn.jacob.textemoticons.AutoTextView;
import gjn.jacob.textemoticons.MainActivity;
import gjn.jacob.textemoticons.MakeEmoticonActivity;
import gjn.jacob.textemoticons.MyApplication;
import gjn.jacob.textemoticons.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FavoriteListFragment extends Fragment {
    /**
     * Built with the application context when the fragment object is constructed; onDestroy closes
     * it.
     */
    public EmoticonDatabase dbHelper = new EmoticonDatabase(MyApplication.context);
    /**
     * Static so the static task and dialog can query it; assigned from dbHelper in onViewCreated.
     */
    public static SQLiteDatabase database;
    public static ListView menuList;
    /**
     * Written on the background thread by doInBackground and given to the adapter in
     * onPostExecute; changeCursor closes whatever cursor the adapter held before.
     */
    public static Cursor emoticonCursor;
    public static SimpleCursorAdapter emoticonAdapter;
    public static ListView emoticonList;
    public static SharedPreferences preferences;
    public static ProgressDialog progressDialog;
    public static AutoTextView measureTextView;
    /**
     * Holds one pixel size per row of the favorites query, in the same order, because bindView
     * looks it up by cursor position.
     */
    public static ArrayList<Float> textSizes = new ArrayList<>();
    public static FragmentActivity activity;
    /**
     * Set by the long-click listener and read by SelectionDialog, which is static and has no
     * reference to this fragment.
     */
    public static View selectedView;
    public static int selectedPosition;

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public FavoriteListFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MYDBG", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MYDBG", "onCreateView");
        return inflater.inflate(R.layout.fragment_two, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("MYDBG", "onViewCreated");

        // Stored statically so the static task, dpToPx and the dialogs can reach resources and
        // services.
        activity = getActivity();
        menuList = (ListView) view.findViewById(R.id.fragment_two_list_menu);
        emoticonList = (ListView) view.findViewById(R.id.fragment_two_list_emoticon);
        // Never attached, so MeasureTextSizeTask may measure with it off the UI thread.
        measureTextView = new AutoTextView(getActivity());

        // Cannot be cancelled by the user; only MeasureTextSizeTask shows it and dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);

        // Activity-scoped preferences that hold the default messenger's package and activity
        // names.
        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);

         try {
            // The database is copied into place before it is opened; a failed copy stops the app
            // with an Error.
            dbHelper.copyIfMissing();
        } catch (IOException mIOException) {
            throw new Error("Unable to create database");
        }
        try {
            dbHelper.openDatabase();
        } catch (SQLException mSQLException) {
            throw mSQLException;
        }
        database = dbHelper.database;

        // Set left menu
        String[] menuItems = {
            getString(R.string.fragment_two_menu_1),
            getString(R.string.fragment_two_menu_2)
        };
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < menuItems.length; ++i) arrayList.add(menuItems[i]);
        // Inflates a row only when no recycled view is given, resets its background each time, and
        // lets super fill in the text through the list_menu_content_tv id.
        ArrayAdapter adapterMenu = new ArrayAdapter<String>(getActivity(), R.layout.list_menu_content, R.id.list_menu_content_tv, arrayList) {
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                TextView currentView = (TextView) convertView;
                if (convertView == null) currentView = (TextView) inflater.inflate(R.layout.list_menu_content, parent, false);
                currentView.setBackgroundResource(R.drawable.you_chat);
                return super.getView(position, currentView, parent);
            }
        };
        menuList.setAdapter(adapterMenu);

        // Set View
        String[] columnsEmoticon = new String[] {getResources().getString(R.string.db_column_content)};
        int[] toEmoticon = new int[] {R.id.list_emoticon_content_tv};
        // Starts with a null cursor and is not attached to the list here; onPostExecute supplies
        // the cursor and sets the adapter. With no favorites and an empty adapter, both counts are
        // 0, so no task runs and the adapter stays detached.
        emoticonAdapter = new SimpleCursorAdapter(
                emoticonList.getContext(),
                R.layout.list_emoticon_content,
                null,
                columnsEmoticon,
                toEmoticon,
                0
        ) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                AutoTextView contentTv = (AutoTextView) view.findViewById(R.id.list_emoticon_content_tv);
                String content = cursor.getString(cursor.getColumnIndex(FavoriteListFragment.this.getResources().getString(R.string.db_column_content)));
                contentTv.setText(content);
                // The size is in pixels. textSizes must already hold an entry for this position,
                // which is why onPostExecute fills it before changeCursor.
                contentTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizes.get(cursor.getPosition()));
            }
        };

        // Set OnItemClickListener for emoticonList
        emoticonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // An empty package name means no messenger has been chosen yet, so the chooser
                // dialog is shown instead.
                final String defaultPackageName = preferences.getString(getResources().getString(R.string.preference_key_messenger_package_name), "");
                final String defaultActivityName = preferences.getString(getResources().getString(R.string.preference_key_messenger_activity_name), "");
                if (!"".equals(defaultPackageName)) {
                    shareTextToMessenger(
                            (AutoTextView) view.findViewById(R.id.list_emoticon_content_tv),
                            defaultPackageName,
                            defaultActivityName
                    );
                } else {
                    final MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.awaitShareList();
                    // The list is read only after awaitShareList has been called.
                    final ArrayList<ShareTarget> shareTargets = mainActivity.shareTargets;
                    ShareTargetAdapter shareTargetAdapter = new ShareTargetAdapter(getActivity(), shareTargets);
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getResources().getString(R.string.choose_to_share))
                                    .setAdapter(shareTargetAdapter.adapter, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // which is an index into shareTargets, because the
                                            // adapter was built from the same list.
                                            String packageName = shareTargets.get(which).packageName;
                                            String activityName = shareTargets.get(which).activityName;
                                            shareTextToMessenger((AutoTextView) view.findViewById(R.id.list_emoticon_content_tv), packageName, activityName);
                                            // Saving the choice means later taps send straight to
                                            // this messenger without the chooser.
                                            SharedPreferences.Editor edit = preferences.edit();
                                            edit.putString(getResources().getString(R.string.preference_key_messenger_package_name), packageName);
                                            edit.putString(getResources().getString(R.string.preference_key_messenger_activity_name), activityName);
                                            edit.apply();
                                            // Asks the activity to rebuild its options menu after
                                            // the saved messenger changes.
                                            getActivity().invalidateOptionsMenu();
                                        }
                                    });
                    builder.show();
                }
            }
        });

        // Set emoticon selection dialog
        emoticonList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
                // Kept in static fields so the static SelectionDialog can find the row.
                selectedPosition = arg2;
                selectedView = view;
                DialogFragment dialog = new SelectionDialog();
                dialog.show(getFragmentManager(), "selection");
                // Returning true consumes the long press, so onItemClick does not also fire.
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs each time the fragment becomes the visible page; emoticonAdapter is still null
        // before onViewCreated.
        if (isVisibleToUser) {
            Log.d("MYDBG", "FragmentTwo setUserVisibleHint");
            if (emoticonAdapter != null) {
                // Same query as MeasureTextSizeTask: favorites only, newest favorite first. Only
                // compared here, then closed; the task makes its own cursor for the adapter.
                Cursor emoticonCursor = database.rawQuery("SELECT * FROM " + getResources().getString(R.string.db_table_emoticon_list) + " WHERE " + getResources().getString(R.string.db_column_favorite) + "=1 ORDER BY " + getResources().getString(R.string.db_column_favorite_update_time) + " DESC", null);
                emoticonCursor.moveToFirst();
                // if emoticonEmoji data has been updated
                if (emoticonCursor.getCount() != emoticonAdapter.getCount()) {
                    Log.d("MYDBG", "cursorEmoticon.getCount(): " + String.valueOf(emoticonCursor.getCount()));
                    Log.d("MYDBG", "adapterEmoticon.getCount(): " + String.valueOf(emoticonAdapter.getCount()));
                    MeasureTextSizeTask measureTextSizeTask = new MeasureTextSizeTask();
                    measureTextSizeTask.execute();
                } else if (emoticonAdapter.getCount() > 0) {
                    // Both values read the id column of the first row. Both
                    // queries return the same columns, so one column index serves both cursors.
                    int firstIdNew = emoticonCursor.getInt(emoticonCursor.getColumnIndex(getResources().getString(R.string.db_column_id)));
                    int firstIdOld = ((Cursor) emoticonAdapter.getItem(0)).getInt(emoticonCursor.getColumnIndex(getResources().getString(R.string.db_column_id)));
                    if (firstIdNew != firstIdOld) {
                        Log.d("MYDBG", "firstIdNew: " + String.valueOf(firstIdNew));
                        Log.d("MYDBG", "firstIdOld: " + String.valueOf(firstIdOld));
                        MeasureTextSizeTask measureTextSizeTask = new MeasureTextSizeTask();
                        measureTextSizeTask.execute();
                    }
                }
                emoticonCursor.close();
            }
        }
    }

    /**
     * Raw-typed AsyncTask that works only on the static fields, so it needs onViewCreated to have
     * run first.
     */
    public static class MeasureTextSizeTask extends AsyncTask {

        @Override
        public void onPreExecute() {
            Log.d("MYDBG", "MeasureTextSizeTask, onPreExecute");
            TabsFragment fragment = (TabsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment);
            // check if the second page shows
            if (fragment.viewPager.getCurrentItem() == 1) {
                progressDialog.show();
            }
        }
        @Override
        public Object doInBackground(Object[] objects) {
            Log.d("MYDBG", "MeasureTextSizeTask, doInBackground");
            ArrayList<Float> sizes = new ArrayList<Float>();
            // Runs on the background thread with the shared database and must match the query in
            // setUserVisibleHint.
            emoticonCursor = database.rawQuery("SELECT * FROM " + activity.getResources().getString(R.string.db_table_emoticon_list) + " WHERE " + activity.getResources().getString(R.string.db_column_favorite) + "=1 ORDER BY " + activity.getResources().getString(R.string.db_column_favorite_update_time) + " DESC", null);
            Log.i("SQL", "cursorEmoticon.getCount(): " + String.valueOf(emoticonCursor.getCount()));
            emoticonCursor.moveToFirst();
            for (int i = 0; i < emoticonCursor.getCount(); i++) {
                emoticonCursor.moveToPosition(i);
                String content = emoticonCursor.getString(emoticonCursor.getColumnIndex(activity.getResources().getString(R.string.db_column_content)));
                // Measures with the detached measureTextView and records the size it reports for
                // that text.
                measureTextView.setText(content);
                sizes.add(measureTextView.getOptimalTextSize());
            }
            return sizes;
        }
        @Override
        public void onPostExecute(Object sizes) {
            Log.d("MYDBG", "MeasureTextSizeTask, onPostExecute");
            // The list is cleared in place, not replaced, because bindView reads this same list
            // object.
            textSizes.clear();
            for (float size : (ArrayList<Float>)sizes) {
                textSizes.add(size);
            }
            // Sizes are already filled at this point, so rows bound from the new cursor find their
            // entries.
            emoticonAdapter.changeCursor(emoticonCursor);
            // Setting the adapter again attaches it on the first run and rebinds all rows on later
            // runs.
            emoticonList.setAdapter(emoticonAdapter);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Converts density-independent pixels to pixels with the stored activity's display metrics;
     * e.g. 7 dp at density 2.0 gives 14 px.
     */
    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }

    /**
     * Draws the row's text view into a bitmap of the view's size, writes it as PNG to
     * images/emoticon.png in the cache directory, overwriting the previous file, and sends its
     * content URI to the given component through a chooser.
     */
    public static void shareEmoticonImage(AutoTextView emoticonTv, String packageName, String activityName) {
        // create bitmap screen capture
        View v1 = emoticonTv.findViewById(R.id.list_emoticon_content_tv);
        Bitmap bitmap = Bitmap.createBitmap(v1.getWidth(), v1.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Filled with an opaque color while drawing so the PNG has a solid background, then the
        // selector background is restored.
        v1.setBackgroundColor(0xFFFFFFFF);
        v1.draw(canvas);
        v1.setBackgroundResource(R.drawable.list_emoticon_content_selector);
        // Setting a background drawable can replace the view's padding, so the row padding is set
        // again afterwards.
        v1.setPadding((int) dpToPx(7), (int) dpToPx(5), (int) dpToPx(13), (int) dpToPx(5));

        // Prepare for share
        File root = activity.getCacheDir();
        File dir = new File(root, "images");
        Uri imageUri = null;
        try {
            // The mkdirs result is not checked; if the directory is missing, opening the stream
            // throws and the catch below returns.
            dir.mkdirs();
            File file = new File(dir, "emoticon.png");
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            imageUri = FileProvider.getUriForFile(activity, "gjn.jacob.textemoticons.fileprovider", file);
        } catch (IOException e) {
            Log.d("MYDBG", "IOException while trying to write file for sharing: " + e.getMessage());
            // Without a file there is nothing to send, so no intent is started.
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setComponent(new ComponentName(packageName, activityName));
        share.setType("image/png");
        share.putExtra(Intent.EXTRA_STREAM, imageUri);
        // Lets the receiving app read the content URI.
        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The image is ready and back to the origin status
        activity.startActivity(Intent.createChooser(share, "Share"));
        Toast.makeText(activity, activity.getString(R.string.send_to_messenger), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a plain-text ACTION_SEND intent aimed at the given package and activity, carrying the
     * row's current text, and hands it to MainActivity.startMessenger.
     */
    public void shareTextToMessenger(AutoTextView emoticonTv, String packageName, String activityName) {
        Toast.makeText(getActivity(), getString(R.string.send_to_messenger), Toast.LENGTH_LONG).show();
        Intent share = new Intent();
        share.setComponent(new ComponentName(packageName, activityName));
        share.setAction(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, emoticonTv.getText().toString());
        ((MainActivity) getActivity()).startMessenger(share);
    }

    @SuppressLint("ValidFragment")
    public static class SelectionDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.fragment_two_selection_title)
                    .setItems(R.array.fragment_two_selection_list, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // getItem moves the adapter's cursor to the long-pressed row and returns it,
                    // so the cases below read that row.
                    Cursor selectedCursor = (Cursor) emoticonAdapter.getItem(selectedPosition);
                    // which indexes fragment_two_selection_list; the case order must match the
                    // array: share as image, copy, unfavorite, edit.
                    switch (which) {
                        case 0:
                            final String defaultPackageName = preferences.getString(getResources().getString(R.string.preference_key_messenger_package_name), "");
                            final String defaultActivityName = preferences.getString(getResources().getString(R.string.preference_key_messenger_activity_name), "");
                            // Same flow as a tap, but sends the row as an image instead of text.
                            if (!"".equals(defaultPackageName)) {
                                shareEmoticonImage((AutoTextView) selectedView.findViewById(R.id.list_emoticon_content_tv), defaultPackageName, defaultActivityName);
                            } else {
                                final MainActivity mainActivity = (MainActivity) getActivity();
                                mainActivity.awaitShareList();
                                final ArrayList<ShareTarget> shareTargets = mainActivity.shareTargets;
                                ShareTargetAdapter shareTargetAdapter = new ShareTargetAdapter(getActivity(), shareTargets);
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(activity.getResources().getString(R.string.choose_to_share))
                                                .setAdapter(shareTargetAdapter.adapter, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        String packageName = shareTargets.get(which).packageName;
                                                        String activityName = shareTargets.get(which).activityName;
                                                        Log.d("MYDBG", "pkg: " + packageName + " " + "atv: " + activityName);
                                                        shareEmoticonImage((AutoTextView) selectedView.findViewById(R.id.list_emoticon_content_tv), packageName, activityName);
                                                        SharedPreferences.Editor edit = preferences.edit();
                                                        edit.putString(activity.getResources().getString(R.string.preference_key_messenger_package_name), packageName);
                                                        edit.putString(activity.getResources().getString(R.string.preference_key_messenger_activity_name), activityName);
                                                        edit.apply();
                                                        activity.invalidateOptionsMenu();
                                                    }
                                                });
                                builder.show();
                            }
                            break;
                        case 1:
                            String content = selectedCursor.getString(selectedCursor.getColumnIndex(getResources().getString(R.string.db_column_content)));
                            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("simple text", content);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getActivity(), getString(R.string.copy_to_clipboard), Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            // The row id is read before the update; only that row's favorite flag
                            // is cleared.
                            final int id = selectedCursor.getInt(selectedCursor.getColumnIndex(getResources().getString(R.string.db_column_id)));
                            ContentValues values = new ContentValues();
                            values.put(getResources().getString(R.string.db_column_favorite), 0);
                            database.update(
                                    getResources().getString(R.string.db_table_emoticon_list),
                                    values,
                                    getResources().getString(R.string.db_column_id) + "=" + String.valueOf(id),
                                    null
                            );
                            // The adapter's cursor does not requery by itself, so the task reloads
                            // the favorites and their sizes to drop the removed row.
                            MeasureTextSizeTask measureTextSizeTask = new MeasureTextSizeTask();
                            measureTextSizeTask.execute();
                            break;
                        case 3:
                            Intent intent = new Intent(getActivity(), MakeEmoticonActivity.class);
                            String text = selectedCursor.getString(selectedCursor.getColumnIndex(getResources().getString(R.string.db_column_content)));
                            intent.putExtra("msg", text);
                            // Started from the activity with request code 1, so the result goes to
                            // the activity, not to this dialog.
                            getActivity().startActivityForResult(intent, 1);
                            break;
                    }
                }
            });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

}
