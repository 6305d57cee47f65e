/*
 * Shows the user's saved emoticons from a SQLite table, followed by one extra row that opens the
 * emoticon maker. A tap sends an emoticon to a messenger as plain text. A long press opens a menu
 * to send it as a PNG image, copy it, delete it or edit it. onViewCreated fills the static fields
 * (activity, database, measureView, loadingDialog, preferences, emoticonAdapter, emoticonList)
 * that the static LoadEmoticonsTask, EmoticonOptionsDialog and shareImage read, so none of those
 * may run before it. LoadEmoticonsTask queries in the background, measures one text size per row,
 * and on the UI thread hands the merged cursor to the adapter, whose bindView reads those sizes by
 * row position. The chosen messenger is kept in the activity's preferences; while none is stored,
 * a chooser built from MainActivity's share targets picks one and saves it.
 */
package app.emoticon;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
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
import java.util.List;

public class EmoticonFragment extends Fragment {
    /**
     * Text sizes in pixels, one per row of mergedCursor and indexed by cursor position. The list
     * is only replaced in onPostExecute, together with the cursor swap.
     */
    public static ArrayList<Float> textSizes = new ArrayList<>();
    /**
     * diyCursor holds the saved rows, newest first. mergedCursor is those rows followed by the
     * one-row maker cursor, and it is what the adapter shows.
     */
    public static Cursor diyCursor = null, mergedCursor = null;
    /**
     * Set in onViewCreated. The static helpers use it for resources, the cache directory and
     * starting intents, so they fail with a null pointer if called earlier.
     */
    public static FragmentActivity activity = null;
    public static SQLiteDatabase database = null;
    public static SimpleCursorAdapter emoticonAdapter = null;
    /**
     * Set by the long-click listener just before the options dialog opens; the dialog reads the
     * row view and position from here.
     */
    public static View selectedView = null;
    public static int selectedPosition;
    public static ListView emoticonList = null;
    /**
     * Off-screen view used only to compute a fitting text size for each row's content.
     */
    public static AutoTextView measureView = null;
    public static ProgressDialog loadingDialog = null;
    public static SharedPreferences preferences = null;
    public static boolean loaded = false;
    public ListView menuList = null;
    /**
     * Built with the application context when the fragment is constructed, opened in onViewCreated
     * and closed in onDestroy.
     */
    public EmoticonDatabase dbHelper = new EmoticonDatabase(MyApplication.context);

    @SuppressLint("ValidFragment")
    public static class EmoticonOptionsDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.fragment_three_selection_title)
                    .setItems(R.array.fragment_three_selection_list, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The long-click listener sets selectedPosition only for positions
                            // other than the last, so this cursor sits on a saved row, not the
                            // maker row.
                            Cursor cursor = (Cursor) emoticonAdapter.getItem(selectedPosition);

                            switch (which) {
                                case 0:
                                    View v = selectedView;
                                    // An empty stored package name means no messenger was chosen
                                    // yet, which sends control to the chooser branch below.
                                    String packageName = preferences.getString(getResources().getString(R.string.preference_key_messenger_package_name), "");
                                    String activityName = preferences.getString(getResources().getString(R.string.preference_key_messenger_activity_name), "");
                                    if (!"".equals(packageName)) {
                                        shareImage((AutoTextView) v.findViewById(R.id.list_emoticon_content_tv), packageName, activityName);
                                    }
                                    else {
                                        // Wait until the activity has finished building the share target list
                                        ((MainActivity) getActivity()).awaitShareList();
                                        final ArrayList<ShareTarget> shareTargets = ((MainActivity) getActivity()).shareTargets;
                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                                        Resources resources = activity.getResources();
                                        // The dialog lists shareTargets in order, so the clicked
                                        // index picks the matching entry from that same list.
                                        builder1.setTitle(resources.getString(R.string.choose_to_share)).setAdapter(new ShareTargetAdapter(getActivity(), shareTargets).adapter,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int index) {
                                                        String packageName = shareTargets.get(index).packageName, activityName = shareTargets.get(index).activityName;

                                                        shareImage((AutoTextView) v.findViewById(R.id.list_emoticon_content_tv), packageName, activityName);

                                                        // Remember the chosen messenger
                                                        SharedPreferences.Editor editor = preferences.edit();
                                                        // Stores both names, so later shares take the direct
                                                        // branch above and skip the chooser;
                                                        // invalidateOptionsMenu then rebuilds the activity's
                                                        // options menu.
                                                        editor.putString(activity.getResources().getString(R.string.preference_key_messenger_package_name), packageName);
                                                        editor.putString(activity.getResources().getString(R.string.preference_key_messenger_activity_name), activityName);
                                                        editor.apply();

                                                        activity.invalidateOptionsMenu();
                                                    }
                                                });
                                        builder1.show();
                                    }
                                    break;
                                case 1:
                                    String emoticonContent = cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.db_column_content)));

                                    ClipboardManager clipboard = (ClipboardManager) activity.
                                            getSystemService(Context.CLIPBOARD_SERVICE);

                                    // The label only describes the clip; the copied value is the
                                    // emoticon content read above.
                                    ClipData clip =
                                            ClipData.newPlainText("simple text", emoticonContent);
                                    clipboard.setPrimaryClip(clip);

                                    Toast.makeText(getActivity(), getString(R.string.copy_to_clipboard), Toast.LENGTH_SHORT).show();
                                    break;
                                case 2:
                                    int id = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.db_column_id)));

                                    // Deletes by id, e.g. id 7 gives the clause "<id column>=7". A
                                    // result of 0 means no row matched.
                                    int rows = database.delete(getResources().getString(R.string.db_table_emoticon_list_diy), getResources().getString(R.string.db_column_id) + "=" + String.valueOf(id), null);
                                    if (rows > 0) {
                                        // A fresh task requeries the table and rebuilds textSizes,
                                        // so the deleted row disappears from the list.
                                        new LoadEmoticonsTask().execute();
                                        Toast.makeText(getActivity(), getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                                    } else
                                        Toast.makeText(getActivity(), getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
                                    break;
                                case 3:
                                    Intent intent = new Intent(getActivity(), MakeEmoticonActivity.class);
                                    intent.putExtra("msg", cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.db_column_content))));
                                    // Started from the activity with request code 1, so the result
                                    // reaches the activity's onActivityResult rather than this
                                    // fragment's. The current text travels in the "msg" extra.
                                    getActivity().startActivityForResult(intent, 1);
                                    break;
                            }
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * This relies on the static activity field, which is set only in onViewCreated.
     */
    public static void shareImage(AutoTextView emoticon, String packageName, String activityName) {
        // Callers pass the text view itself, and View.findViewById returns the view when its own
        // id matches, so this is that same view.
        View view = emoticon.findViewById(R.id.list_emoticon_content_tv);

        // Create a bitmap of the view.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A white background is drawn into the snapshot, then the rounded chat drawable is
        // restored.
        view.setBackgroundColor(android.graphics.Color.WHITE);
        view.draw(canvas);
        view.setBackgroundResource(R.drawable.messenger_chat_emoticon_round_corner);
        // Setting a background drawable can replace the view's padding, so it is set again. At
        // density 2, 7 dp gives 14 px and 13 dp gives 26 px.
        int ltr = (int) dpToPx(7);
        int str = (int) dpToPx(13);
        int topPadding = (int) dpToPx(5);
        view.setPadding(ltr, topPadding, str, topPadding);

        // Write the file out to our app's internal private cache space
        File file = new File(activity.getCacheDir(), "images");

        // Create a base uri for use with our file provider.
        Uri providerUri = null;
        try {
            file.mkdirs();
            // A fixed file name, so each share overwrites the previous image.
            File newFile = new File(file, "emoticon.png");
            FileOutputStream out = new FileOutputStream(newFile);
            // PNG is lossless, so the quality value 90 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            // The authority must match the FileProvider declared for the app. If writing fails,
            // nothing is sent.
            providerUri = FileProvider.getUriForFile(activity, "gjn.jacob.textemoticons.fileprovider", newFile);
        } catch (IOException ioe) {
            Log.d("MYDBG", "IOException while trying to write file for sharing: " + ioe.getMessage());
            return;
        }

        // The explicit component sends straight to the chosen messenger activity.
        // FLAG_GRANT_READ_URI_PERMISSION lets that app read the FileProvider content URI.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setComponent(new ComponentName(packageName, activityName));
        sendIntent.setType("image/png");
        sendIntent.putExtra(Intent.EXTRA_STREAM, providerUri);
        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(sendIntent, "Share"));

        Toast.makeText(activity, activity.getString(R.string.send_to_messenger), Toast.LENGTH_LONG).show();
    }

    /**
     * The result is typed Object but always carries the ArrayList<Float> of sizes built in
     * doInBackground.
     */
    public static class LoadEmoticonsTask extends AsyncTask<Void, Void, Object> {
        @Override
        public Object doInBackground(Void... params) {
            // This local list is filled off the UI thread. The static list that bindView reads
            // changes only in onPostExecute, on the UI thread.
            ArrayList<Float> textSizes = new ArrayList<>();

            String query = "SELECT * FROM " + activity.getResources().getString(R.string.db_table_emoticon_list_diy)
                    + " ORDER BY " + activity.getResources().getString(R.string.db_column_creation_time)
                    + " DESC";
            diyCursor = database.rawQuery(query, null);
            String[] column = {activity.getResources().getString(R.string.db_column_id),
                    activity.getResources().getString(R.string.db_column_content),
                    activity.getResources().getString(R.string.db_column_creation_time)};
            // Extra last row that opens the emoticon maker
            MatrixCursor matrixCursor = new MatrixCursor(column);
            // The maker row gets "-1" for id and creation time. Placed after diyCursor in the
            // MergeCursor, it is always the last row, which the click listeners test as getCount()
            // - 1.
            matrixCursor.addRow(new String[]{"-1", activity.getResources().getString(R.string.make_emoticon_click_here), "-1"});
            Cursor[] cursors = {diyCursor, matrixCursor};
            mergedCursor =
                    new MergeCursor(cursors);
            mergedCursor.moveToFirst();

            // Sizes are added in cursor order. With 3 saved emoticons the list gets 4 entries,
            // matching positions 0 to 3 in bindView.
            for (int i = 0; i < mergedCursor.getCount(); i++) {
                mergedCursor.moveToPosition(i);
                String s = mergedCursor.getString(mergedCursor.getColumnIndex(activity.getResources().getString(R.string.db_column_content)));

                measureView.setText(s);
                textSizes.add(measureView.getOptimalTextSize());
            }
            // The maker row's measured size is replaced with a fixed 16 sp in pixels, e.g. 32 px
            // at a scaledDensity of 2. The maker row guarantees at least one entry, so the index
            // is never -1.
            textSizes.set(textSizes.size() - 1, 16 * activity.getResources().getDisplayMetrics().scaledDensity);

            return textSizes;
        }

        @Override
        public void onPostExecute(Object o) {
            ArrayList<Float> textSizes = (ArrayList<Float>) o;
            // loaded is true only while a load task is pending. It is set in onPreExecute and
            // cleared here. The checks in onViewCreated and onResume() skip starting a task while it is
            // true.
            loaded = false;

            EmoticonFragment.textSizes.clear();
            for (float f : textSizes) {
                EmoticonFragment.textSizes.add(f);
            }
            // changeCursor closes the previous cursor, so each reload releases the last query's
            // cursor.
            emoticonAdapter.changeCursor(mergedCursor);
            emoticonList.setAdapter(emoticonAdapter);
            if (loadingDialog.isShowing())
                loadingDialog.dismiss();
        }

        @Override
        public void onPreExecute() {
            // The spinner is shown right away only when the pager is on item 2. Otherwise
            // setUserVisibleHint(boolean) shows it if that page becomes visible while loading.
            if (((TabsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment)).viewPager.getCurrentItem() == 2) {
                loadingDialog.show();
            }

            loaded = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_three,
                container, false);
    }

    /**
     * Converts density-independent pixels to pixels with the activity's display metrics, so it
     * needs the static activity field already set.
     */
    public static float dpToPx(float dp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Assigned first because the later steps and every static helper read it.
        activity = getActivity();

        menuList = view.findViewById(R.id.fragment_three_list_menu);
        emoticonList = view.findViewById(R.id.fragment_three_list_emoticon);
        // Never attached, so LoadEmoticonsTask may measure with it off the UI thread.
        measureView = new AutoTextView(getActivity());
        // Cannot be cancelled by the user; only onPostExecute dismisses it.
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(getResources().getString(R.string.loading));
        loadingDialog.setCancelable(false);
        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);

        try {
            // Copies the database file into place if absent, then opens it. A failed copy becomes
            // an Error that stops the app.
            dbHelper.copyIfMissing();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }

        try {
            dbHelper.openDatabase();
        } catch (SQLException sqle) {
            throw sqle;
        }

        // Shared statically so the options dialog and the load task can query and delete without a
        // fragment instance.
        database = dbHelper.database;

        String[] strings = new String[]{getString(R.string.fragment_three_menu_1), getString(R.string.fragment_three_menu_2), getString(R.string.fragment_three_menu_3)};
        List<String> listitems = new ArrayList<>();
        for (int i = 0; i < strings.length; i++) {
            listitems.add(strings[i]);
        }
        // Reuses convertView or inflates a fresh row, sets its background, then lets ArrayAdapter
        // put the string into list_menu_content_tv.
        ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_menu_content, R.id.list_menu_content_tv, listitems){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                TextView v = (TextView) convertView;
                if (v == null)
                    v = (TextView) inflater.inflate(R.layout.list_menu_content, parent, false);
                v.setBackgroundResource(R.drawable.you_chat);
                return super.getView(position, v, parent);
            }
        };
        menuList.setAdapter(menuAdapter);

        String[] from = new String[]{getResources().getString(R.string.db_column_content)};
        int[] to = new int[]{R.id.list_emoticon_content_tv};

        // Starts with no cursor; LoadEmoticonsTask supplies it through changeCursor. Flags 0
        // register no content observer, so data changes show only after a new load.
        emoticonAdapter = new SimpleCursorAdapter(emoticonList.getContext(), R.layout.list_emoticon_content, null, from, to, 0) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Padding is in dp scaled by density. At density 2 a normal row gets 8, 4, 12 and
                // 4 px; the maker row's left padding becomes 60 px.
                float d = EmoticonFragment.this.getResources().getDisplayMetrics().density;

                AutoTextView txt = view.findViewById(R.id.list_emoticon_content_tv);
                int index = cursor.getColumnIndex(EmoticonFragment.this.getResources().getString(R.string.db_column_content));
                txt.setText(cursor.getString(index));
                // Relies on textSizes having one entry per cursor row, which holds because
                // onPostExecute swaps the sizes and the cursor together.
                txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizes.get(cursor.getPosition()));

                // The "make emoticon" row gets a wider left padding
                float ltr = 4;
                // The maker row is recognised by its text, so a saved emoticon with exactly that
                // text is padded the same way.
                if (txt.getText().equals(EmoticonFragment.this.getResources().getString(R.string.make_emoticon_click_here)))
                    ltr = 30;

                view.setPadding((int) (ltr * d), (int) (2 * d), (int) (6 * d), (int) (2 * d));
            }
        };

        // AsyncTask.execute runs onPreExecute on this thread before returning, so loaded is
        // already true when onResume checks it right after.
        if (!loaded)
            new LoadEmoticonsTask().execute();
        emoticonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The last position is the maker row. Request code 0 goes through the fragment, so
                // the fragment's onActivityResult receives the result.
                if (position == emoticonAdapter.getCount() - 1) {
                    Intent intent = new Intent(getActivity(), MakeEmoticonActivity.class);
                    startActivityForResult(intent, 0);
                } else {
                    View v = view;
                    // Same messenger choice as in the options dialog, but this path sends the
                    // emoticon as plain text rather than an image.
                    String packageName = preferences.getString(getResources().getString(R.string.preference_key_messenger_package_name), "");
                    String activityName = preferences.getString(getResources().getString(R.string.preference_key_messenger_activity_name), "");
                    if (!"".equals(packageName)) {
                        shareText((AutoTextView) v.findViewById(R.id.list_emoticon_content_tv), packageName, activityName);
                    }
                    else {
                        // Wait until the activity has finished building the share target list
                        ((MainActivity) getActivity()).awaitShareList();
                        final ArrayList<ShareTarget> shareTargets = ((MainActivity) getActivity()).shareTargets;
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                        Resources resources = getResources();
                        builder1.setTitle(resources.getString(R.string.choose_to_share)).setAdapter(new ShareTargetAdapter(getActivity(), shareTargets).adapter,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int index) {
                                        String packageName = shareTargets.get(index).packageName, activityName = shareTargets.get(index).activityName;

                                        shareText((AutoTextView) v.findViewById(R.id.list_emoticon_content_tv), packageName, activityName);

                                        // Remember the chosen messenger
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putString(getResources().getString(R.string.preference_key_messenger_package_name), packageName);
                                        editor.putString(getResources().getString(R.string.preference_key_messenger_activity_name), activityName);
                                        editor.apply();

                                        getActivity().invalidateOptionsMenu();
                                    }
                                });
                        builder1.show();
                    }
                }
            }
        });
        emoticonList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // For the maker row it returns false, so the long press is not consumed and no
                // dialog opens.
                if (position != emoticonAdapter.getCount() - 1) {
                    selectedPosition = position;
                    selectedView = view;

                    // Create an instance of the dialog fragment and show it
                    EmoticonOptionsDialog dialog = new EmoticonOptionsDialog();
                    dialog.show(getFragmentManager(), "selection");
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Reads the text from the row's view and hands the explicit ACTION_SEND intent to
     * MainActivity.startMessenger.
     */
    public void shareText(AutoTextView emoticon, String packageName, String activityName) {
        // Send the emoticon as plain text to the given messenger
        Toast.makeText(getActivity(), getString(R.string.send_to_messenger), Toast.LENGTH_LONG).show();
        Intent sendIntent = new Intent();
        sendIntent.setComponent(new ComponentName(packageName, activityName));
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, emoticon.getText().toString());
        ((MainActivity) getActivity()).startMessenger(sendIntent);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Show the loading dialog if the list is still loading when the tab becomes visible
        if (isVisibleToUser && loaded == true && loadingDialog != null && loadingDialog.isShowing() == false) {
            Log.d("MYDBG", "FragmentThree setUserVisibleHint");
            loadingDialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume when no task is pending, for example after MakeEmoticonActivity
        // returns, so new emoticons appear.
        if (loaded == false)
            new LoadEmoticonsTask().execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the helper that onViewCreated opened.
        dbHelper.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes the result to the base class; the list is refreshed by onResume instead.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
