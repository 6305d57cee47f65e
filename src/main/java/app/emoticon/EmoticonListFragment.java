/*
 * Shows emoticon groups for the device language as a menu list, and the chosen group's emoticons
 * as a second list, with each emoticon's text size worked out by a background task. onViewCreated
 * opens the bundled SQLite database, queries the group menu, builds both cursor adapters and loads
 * the first group. Each later menu click runs MeasureTextSizeTask again, which swaps in a new
 * emoticon cursor and caches text sizes by menu position. A tap sends the emoticon text to a saved
 * messenger component or asks the user to pick one. A long press opens SelectionDialogFragment to
 * share it as a PNG, copy it, mark it as a favorite or edit it. Static fields hold the activity,
 * database, adapter and preferences so the static methods and the nested dialog can reach them, so
 * onViewCreated must run before any of them.
 */
package app.emoticon;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;

import gjn.jacob.textemoticons.AutoTextView;
import gjn.jacob.textemoticons.MainActivity;
import gjn.jacob.textemoticons.MakeEmoticonActivity;
import gjn.jacob.textemoticons.MyApplication;
import gjn.jacob.textemoticons.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class EmoticonListFragment extends Fragment {

    /**
     * Set in onViewCreated. The static share methods, dpToPx and the selection dialog use it for
     * context, resources and starting activities, so none of them can run before the view is
     * created.
     */
    public static Activity activity;
    /**
     * Taken from dbHelper once it has opened, and read by the task's queries and by the dialog's
     * favorite update.
     */
    public static SQLiteDatabase database;
    /**
     * Built with no cursor, because MeasureTextSizeTask supplies each group's cursor. It is static
     * so the selection dialog can read the long-pressed row from it.
     */
    public static SimpleCursorAdapter emoticonAdapter;
    /**
     * Holds the saved messenger package and activity names. An empty package name means no target
     * has been chosen yet.
     */
    public static SharedPreferences preferences;

    // Used to measure each emoticon's optimal text size
    public AutoTextView invisibleText;
    /**
     * Adapter position of the long-pressed emoticon, read back by SelectionDialogFragment to fetch
     * the same cursor row.
     */
    public static int selectedPosition;
    // Emoticon's view. Selected on emoticonList's onItemLongClick(), used in SelectionDialogFragment
    public static View selectedView;

    // Shows emoticon list
    public ListView emoticonList;
    // Shows menu list
    public ListView menuList;

    /**
     * Created at field initialization with the application context, so it exists before
     * onViewCreated copies and opens the database.
     */
    public EmoticonDatabase dbHelper = new EmoticonDatabase(MyApplication.context);

    /**
     * Emoticon cursor for the loaded group. MeasureTextSizeTask replaces it in the background, and
     * onPostExecute hands it to emoticonAdapter.
     */
    public Cursor cursor = null;
    /**
     * Group rows for the current language, backing menuAdapter. Its row order is the menu position
     * used to index allMeasuredSizes.
     */
    public Cursor menuCursor;

    // Position of the selected menu
    public int selectedGroup = 1;

    /**
     * Group id of the most recent load, overwritten by each MeasureTextSizeTask.
     */
    public int groupId = 0;

    /**
     * Shows each group's name and highlights the row whose index matches selectedGroup.
     */
    public SimpleCursorAdapter menuAdapter;

    /**
     * Non-cancelable spinner shown during a load, either by onPreExecute or by setUserVisibleHint,
     * and dismissed in onPostExecute.
     */
    public ProgressDialog progressDialog;

    // True while MeasureTextSizeTask is running
    public boolean loading = false;

    /**
     * Renders the emoticon view to a PNG in the cache and sends it with ACTION_SEND to the given
     * package and activity. The bitmap takes the view's current width and height, so the view must
     * already be laid out, and the static activity must already be set.
     */
    public static void shareImage(AutoTextView selectedAutoTextView, String packageName, String activityName) {
        View emoticon   = selectedAutoTextView.findViewById(R.id.list_emoticon_content_tv);

        // ARGB_8888 uses four bytes per pixel, so a 300 by 100 px view needs 120,000 bytes.
        Bitmap bitmap   = Bitmap.createBitmap(emoticon.getWidth(),
                                              emoticon.getHeight(),
                                              Bitmap.Config.ARGB_8888);
        Canvas canvas   = new Canvas(bitmap);
        emoticon.setBackgroundColor(Color.WHITE);   // You must set background before you draw
        emoticon.draw(canvas);
        // Restore the background after drawing
        emoticon.setBackgroundResource(R.drawable.messenger_chat_emoticon_round_corner);
        // Setting a background drawable can replace the view's padding, so the padding is set
        // again in dp. At density 2.0 this gives 14, 10, 26 and 10 px.
        emoticon.setPadding((int)dpToPx(7),
                            (int)dpToPx(5),
                            (int)dpToPx(13),
                            (int)dpToPx(5));

        // Files go under cacheDir/images, which the FileProvider authority below must expose for
        // getUriForFile to return a URI.
        File dir    = new File(activity.getCacheDir(), "images");
        Uri uri     = null;
        try {
            dir.mkdirs();
            // Every share uses the same file name, so each image overwrites the previous one.
            File emoticonImageFile  =
                    new File(dir, "emoticon.png");
            FileOutputStream fos    =
                    new FileOutputStream(emoticonImageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();

            // The content URI lets the receiving app read the file through the provider. The
            // authority string must match the provider declared for the app.
            uri = FileProvider.getUriForFile(
                    activity,
                    "gjn.jacob.textemoticons.fileprovider",
                    emoticonImageFile);
        }
        catch (IOException e) {
            // On a write failure the method logs and returns before any intent is built, so
            // nothing is shared and no toast appears.
            Log.d("MYDBG",
                    "IOException while trying to write file for sharing: " + e.getMessage());
            return;
        }

        Intent intentShare  = new Intent(Intent.ACTION_SEND);
        // The explicit component aims the image at the chosen messenger activity, and the intent
        // is wrapped in a chooser titled Share.
        intentShare.setComponent(new ComponentName(packageName, activityName));
        intentShare.setType("image/png");
        intentShare.putExtra(Intent.EXTRA_STREAM, uri);
        // Gives the receiver temporary read access to the content URI placed in EXTRA_STREAM.
        intentShare.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intentShare, "Share"));

        // The toast is shown after startActivity returns, while the target app opens.
        Toast.makeText(activity,
                activity.getString(R.string.send_to_messenger),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Sets up the database, language, menu, emoticon list and click handlers in this order. The
     * menu cursor must exist before allMeasuredSizes is sized and before the first group is read
     * from menuAdapter.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        activity = getActivity();
        // View texts for measuring. It is never attached, so MeasureTextSizeTask may use it off the
        // UI thread.
        menuList        = (ListView) view.findViewById(R.id.fragment_one_list_menu);
        emoticonList    = (ListView) view.findViewById(R.id.fragment_one_list_emoticon);
        // The measuring view is built from the activity context but is never added to the layout.
        invisibleText   = new AutoTextView(getActivity());

        // The spinner is created here but shown only once a load starts.
        progressDialog  = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);

        // Get messenger's packageName and activityName if they have already exist
        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);

        // Prepare the database, then assign variable database
        try {
            // Copies the bundled database into place only when it is absent. An IOException ends
            // the app with an Error, because the screen has no data without it.
            dbHelper.copyIfMissing();
        }
        catch (IOException ioe) {
            throw new Error("Unable to create database");
        }

        try {
            // An SQLException from opening is passed on unchanged.
            dbHelper.openDatabase();
        }
        catch (SQLException sqle) {
            throw sqle;
        }

        // The static field is assigned only after a successful open, so the task's queries and the
        // dialog use the opened database.
        database    = dbHelper.database;

        // This method allows the device to show emoticons of the same language as the device's locale
        Locale currentLocale    = getResources().getConfiguration().locale;
        // Only the language part of the locale is compared, so en_GB and en_US both give en. A
        // language not listed in supported_languages falls back to en.
        String currentLanguage  = currentLocale.getLanguage();

        // If 'supported_languages' doesn't contain currentLanguage,
        // default to English
        ArrayList<String> supportedLanguages =
                new ArrayList<>(
                        Arrays.asList(
                                getResources().getStringArray(R.array.supported_languages)));
        if (!supportedLanguages.contains(currentLanguage)) {
            currentLanguage = "en";
        }

        // Chinese is checked by full locale after the fallback, so zh_TW becomes zh-rTW and zh_CN
        // becomes zh-rCN even if the plain language had been replaced by en.
        if (currentLocale.equals(Locale.TRADITIONAL_CHINESE))
            currentLanguage = "zh-rTW";
        if (currentLocale.equals(Locale.SIMPLIFIED_CHINESE))
            currentLanguage = "zh-rCN";

        // Shows menu
        menuCursor  =
                database.rawQuery(
                        "SELECT * FROM " +
                                getResources().getString(R.string.db_table_emoticon_group_list) +
                                " WHERE " +
                                getResources().getString(R.string.db_column_locale) +
                                "= '" +
                                currentLanguage +
                                "' ORDER BY " +
                                getResources().getString(R.string.db_column_display_order),
                        null);
        // The query keeps groups whose locale column equals the chosen language string and orders
        // them by display order, so menu position follows display order.
        menuCursor.moveToFirst();

        // Each empty element in allMeasuredSizes means the group hasn't been measured
        for (int i=0; i<menuCursor.getCount(); i++) {
            // One null slot per menu row lets the task test and fill any position with get and set
            // without growing the list; a menu of 6 groups gives slots 0 to 5.
            allMeasuredSizes.add(null);
        }

        // Maps the group name column onto the single text view of each menu row.
        String[] menuColumns    =
                {
                    getResources().getString(R.string.db_column_group_name)
                };

        int[] menuViews         =
                {
                    R.id.list_menu_content_tv
                };

        // getView is overridden to style each row by its group id and by selection before the
        // default binding fills in the name.
        menuAdapter  =
                new SimpleCursorAdapter(menuList.getContext(),
                        R.layout.list_menu_content,
                        menuCursor,
                        menuColumns,
                        menuViews,
                        0) {
                    // Reuses convertView when one is given and otherwise inflates a row. The
                    // background is reset every time so a recycled row does not keep an old
                    // highlight.
                    public View getView(int position, View convertView, ViewGroup parent) {
                        LayoutInflater inflater =
                                (LayoutInflater)getActivity().getLayoutInflater();
                        TextView text   = (TextView)convertView;
                        if (text == null) {
                            text    =
                                    (TextView)inflater.inflate(R.layout.list_menu_content,
                                                               parent,
                                                               false);
                        }

                        // toListIndex gives the visible-child index when the row is on screen, and
                        // the highlight compares that index with selectedGroup.
                        int listIndex           =
                                toListIndex(position, (ListView) parent);    // parent should be menuList

                        // getItem moves the shared menu cursor to this position and returns it, so
                        // the group id is read from this row.
                        Cursor cursor           =
                                (Cursor) menuAdapter.getItem(position);
                        int groupId             =
                                cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.db_column_group_id)));

                        // Group 999 is styled differently
                        if (!(groupId == 999)) {
                            text.setBackgroundResource(R.drawable.you_chat_transparent_full);
                            text.setTextColor(getResources().getColor(R.color.text_dark));
                        }
                        else {
                            text.setBackgroundColor(getResources().getColor(R.color.shadow_dark));
                            text.setTextColor(getResources().getColor(R.color.text_bright));
                        }

                        // The highlight is applied after the style branch so it overrides the
                        // normal background on the matching row.
                        if (listIndex==selectedGroup) {
                            text.setBackgroundResource(R.drawable.you_chat_full);
                        }

                        // Passing the prepared view as convertView makes the default adapter reuse
                        // it and bind the group name into it.
                        return super.getView(position, text, parent);
                    }   // getView
                };  // new SimpleCursorAdapter

        menuList.setAdapter(menuAdapter);
        // A menu click starts a new load for the clicked position.
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor   =
                        (Cursor) menuAdapter.getItem(position);
                int groupId     =
                        cursor.getInt(cursor.getColumnIndex(
                                getResources().getString(R.string.db_column_group_id)));

                // Rows with group id 999 start no load when clicked.
                if (!(groupId==999)) {
                    // Skip if the already selected menu is selected again
                    if (position != selectedGroup) {
                        selectedGroup = position;
                        // The position indexes allMeasuredSizes and the group id drives the
                        // emoticon query. Setting selectedGroup first means the highlight moves
                        // when onPostExecute refreshes the menu.
                        new MeasureTextSizeTask().execute(position, groupId);
                    }
                }
            }
        });

        // Shows list of each group's emoticon
        String[] emoticonColumns    = {getResources().getString(R.string.db_column_content)};
        // Maps the content column onto the emoticon text view of each row.
        int[] emoticonViews         = {R.id.list_emoticon_content_tv};

        // Starts with no cursor, and each finished load sets one with changeCursor.
        emoticonAdapter     =
                new SimpleCursorAdapter(emoticonList.getContext(),
                        R.layout.list_emoticon_content,
                        null,
                        emoticonColumns,
                        emoticonViews,
                        0) {

                    // Binds the emoticon text and its size. measuredSizes must therefore hold one
                    // entry for each row of the current cursor.
                    @Override
                    public void bindView(View view, Context context, Cursor cursor) {
                        AutoTextView emoticon =
                                (AutoTextView)view.findViewById(R.id.list_emoticon_content_tv);

                        emoticon.setText(
                                cursor.getString(
                                        cursor.getColumnIndex(
                                                getResources().getString(R.string.db_column_content))));
                        // The cursor's own position is the row index, so entry i of measuredSizes
                        // sizes row i.
                        int position = cursor.getPosition();
                        // Sizes are in pixels, as getOptimalTextSize returned them.
                        emoticon.setTextSize(TypedValue.COMPLEX_UNIT_PX, measuredSizes.get(position));
                    }   // bindView()
                };  // new SimpleCursorAdapter

        // Load the initially selected group
        Cursor initialGroup = (Cursor) menuAdapter.getItem(selectedGroup);
        // Loads the default menu position 1, so the menu needs at least two rows. The click
        // handler then ignores position 1 until another group has been chosen.
        new MeasureTextSizeTask().execute(selectedGroup,
                initialGroup.getInt(initialGroup.getColumnIndex(getResources().getString(R.string.db_column_group_id))));

        emoticonList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A nonempty saved package name means a target was chosen earlier, so the text
                // goes straight to it.
                String packageName  =
                        preferences.getString(getResources().getString(R.string.preference_key_messenger_package_name), "");
                String activityName =
                        preferences.getString(getResources().getString(R.string.preference_key_messenger_activity_name), "");

                if (!("".equals(packageName))) {
                    shareText((AutoTextView)view.findViewById(R.id.list_emoticon_content_tv),
                              packageName,
                              activityName);
                }
                else {
                    // Wait until the share list has been built
                    ((MainActivity) getActivity()).awaitShareList();

                    // After the wait, the activity's shareTargets list feeds the picker. The
                    // picked target is used at once and then saved, so later taps skip the dialog.
                    final ArrayList<ShareTarget> shareTargets = ((MainActivity)getActivity()).shareTargets;
                    // The row view is kept in a final local so the dialog callback can read its
                    // text later.
                    final View emoticonAutoTextView = view;
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.choose_to_share))
                            .setAdapter(
                                    new ShareTargetAdapter(getActivity(), shareTargets).adapter,
                                    new DialogInterface.OnClickListener() {
                                        // The dialog position indexes shareTargets directly,
                                        // because the picker's adapter was built from the same
                                        // list.
                                        public void onClick(DialogInterface dialogInterface, int position) {
                                            String packageName  =
                                                    shareTargets.get(position).packageName;
                                            String activityName =
                                                    shareTargets.get(position).activityName;

                                            shareText((AutoTextView)emoticonAutoTextView.findViewById(R.id.list_emoticon_content_tv),
                                                      packageName,
                                                      activityName);

                                            // Save choice
                                            SharedPreferences.Editor editor = preferences.edit();
                                            // Both names are saved together, and apply writes them
                                            // without blocking the UI thread.
                                            editor.putString(getResources().getString(R.string.preference_key_messenger_package_name), packageName);
                                            editor.putString(getResources().getString(R.string.preference_key_messenger_activity_name), activityName);
                                            editor.apply();

                                            // Asks the activity to rebuild its options menu now
                                            // that a target is saved.
                                            getActivity().invalidateOptionsMenu();
                                        }
                                    })
                            .show(); // new AlertDialog.Builder
                }
            }   // onItemClick()
        }); // setOnItemClickListener

        emoticonList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Position and view are stored statically because the static dialog fragment has
                // no reference to this fragment.
                EmoticonListFragment.selectedPosition   = position;

                EmoticonListFragment.selectedView       = view;

                // The dialog reads the static fields when an item is chosen, so a later long press
                // before that choice would replace them.
                new SelectionDialogFragment().show(getFragmentManager(), "selection");

                // Returning true consumes the long press, so no regular click follows it.
                return true;
            }
        });
    }   // onViewCreated

    /**
     * Inflates the layout holding both lists. All wiring happens later, in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup parent,
                  Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_one,
                                parent,
                                false);
    }   // onCreateView

    /**
     * Empty public constructor so the framework can recreate the fragment.
     */
    public EmoticonListFragment() {}

    /**
     * Factory with no arguments to pass, so it returns a plain new fragment.
     */
    public static EmoticonListFragment newInstance() {
        EmoticonListFragment fragment   = new EmoticonListFragment();

        return fragment;
    }   // newInstance

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the helper's database together with the fragment.
        dbHelper.close();
    }

    /**
     * Gives other classes the static database shared by this fragment.
     */
    public static SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Converts dp to px with the activity's display metrics: px equals dp times density, so 7 dp
     * gives 14 px at density 2.0 and 10.5 px at density 1.5.
     */
    public static float dpToPx(float dp) {
        DisplayMetrics metrics  = activity.getResources().getDisplayMetrics();
        float px                =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        dp, metrics);
        return px;
    }   // dpToPx

    /**
     * Sizes for the group now shown, indexed by cursor row. onPostExecute refills it from that
     * group's cached list, and allMeasuredSizes holds one such list per menu position.
     */
    public ArrayList<Float> measuredSizes  = new ArrayList<>();

    // ArrayList index represents a menu position
    public ArrayList<ArrayList<Float>> allMeasuredSizes  = new ArrayList<>();

    /* To get measured sizes for emoticonAdapter,
     * 1. Execute it for each selected menu, so Float values can be assigned by corresponding menu
     * 2. Set it for measuredSizes           */
    public class MeasureTextSizeTask extends AsyncTask {

        /**
         * This runs once per menu selection, with the group position and its group id. It replaces
         * this.cursor with that group's emoticons. Text sizes are measured only the first time a
         * position is loaded; later loads only query again.
         */
        @Override
        public Object doInBackground(Object[] params) {
            // The position and group id come from execute in that order, as Integers unboxed by
            // the casts.
            Log.d("MYDBG",
                    "FragmentOne MeasureTextSizeTask, doInBackground");

            // The position and its group id were read on the UI thread, which owns the menu
            // cursor and sets the field selectedGroup for getView's highlight before loading
            // finishes. This local copy stays with this task.
            int selectedGroup   = (int)params[0];
            // The group id goes into the shared field, and the query below is built from it.
            groupId             = (int)params[1];

            // The field is replaced before onPostExecute runs. Until then it holds the new cursor
            // while the adapter still shows the old one.
            cursor  = null;
            cursor  =
                    database.rawQuery(
                            "SELECT * FROM " +
                                    getResources().getString(R.string.db_table_emoticon_list) +
                                    " WHERE " +
                                    getResources().getString(R.string.db_column_group_id) +
                                    "=" +
                                    String.valueOf(groupId),
                            null);
            cursor.moveToFirst();

            // Keep if already measured
            if (allMeasuredSizes.get(selectedGroup) == null) {
                // A null slot is replaced by a list filled with one size per row, so each menu
                // position is measured only once per fragment instance.
                allMeasuredSizes.set(selectedGroup,
                                     new ArrayList<Float>());

                for (int i=0; i<cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    String content      =
                            cursor.getString(cursor.getColumnIndex(
                                    getResources().getString(R.string.db_column_content)));
                    // Each row's text is placed in the hidden view, which then reports the size
                    // that fits it.
                    invisibleText.setText(content);

                    Float measuredSize  =
                            invisibleText.getOptimalTextSize();
                    allMeasuredSizes.get(selectedGroup).add(measuredSize);
                }   // for
            }   // if

            // Returns the cached or newly filled list, which onPostExecute copies into
            // measuredSizes.
            return allMeasuredSizes.get(selectedGroup);
        }

        @Override
        public void onPostExecute(Object result) {
            Log.d("MYDBG",
                    "FragmentOne MeasureTextSizeTask, onPostExecute");

            // Runs on the UI thread, so the list views and adapters can be changed here.
            loading = false;

            // Copying into the existing list keeps the same object that bindView reads.
            measuredSizes.clear();

            for (Float size : (ArrayList<Float>) result)
                measuredSizes.add(size);

            // measuredSizes is filled before the new cursor is set, so binding never reads the
            // previous group's sizes. changeCursor also closes the previous cursor.
            emoticonAdapter.changeCursor(EmoticonListFragment.this.cursor);
            // Setting the adapter again rebuilds the list from the top for the new group.
            emoticonList.setAdapter(emoticonAdapter);
            // Refreshes the menu so getView redraws the highlight for selectedGroup.
            menuAdapter.notifyDataSetChanged();

            // The dialog may not be showing if the load started while another page was visible.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }   // onPostExecute

        @Override
        public void onPreExecute() {
            // Start ProgressBar if currently viewing FragmentOne
            TabsFragment tabsFragment   =
                    (TabsFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment);
            // Page 0 of the tabs pager is treated as this fragment's page. On other pages no
            // dialog is shown here, and setUserVisibleHint shows it later if needed.
            if (tabsFragment.viewPager.getCurrentItem() == 0) {
                Log.d("MYDBG",
                        "FragmentOne MeasureTextSizeTask, onPreExecure");

                progressDialog.show();
            }
            // loading is set even when no dialog is shown, so setUserVisibleHint knows a load is
            // in progress.
            loading         = true;
        }
    }   // MeasureTextSizeTask

    /**
     * To share texts, and to avoid repetition
     * @param emoticon Get text view for sharing
     * @param packageName Messenger's app packageName
     */
    public static void shareText(AutoTextView emoticon,
                                 String packageName, String activityName) {
        // Shows the notice first, then builds an explicit ACTION_SEND text intent for the saved
        // component.
        Toast.makeText(activity,
                       activity.getString(R.string.send_to_messenger),
                       Toast.LENGTH_LONG).show();

        // Launch messenger app directly
        Intent sendIntent   = new Intent();
        // No chooser is used here, so if the saved component does not exist, startMessenger asks
        // for another one.
        sendIntent.setComponent(new ComponentName(packageName, activityName));
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // Sends the text as the view displays it, not as it was read from the database.
        sendIntent.putExtra(Intent.EXTRA_TEXT, emoticon.getText().toString());
        ((MainActivity) activity).startMessenger(sendIntent);

        // Logs the target names so the chosen component can be checked in the log.
        Log.d("MYDBG",
              "pkg: " + packageName + " atv: " + activityName);
    }

    /**
     * Long-press menu for one emoticon. It reaches the emoticon only through
     * EmoticonListFragment's static fields, and each switch case handles the item at that index of
     * fragment_one_selection_list.
     */
    @SuppressLint("ValidFragment")
    public static class SelectionDialogFragment
            extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder
                    = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.fragment_one_selection_title)
                    .setItems(R.array.fragment_one_selection_list,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // getItem moves the emoticon cursor to the long-pressed row,
                                    // so the copy, favorite and edit cases read that emoticon's
                                    // columns.
                                    Cursor cursor
                                            = (Cursor) EmoticonListFragment.emoticonAdapter.getItem(EmoticonListFragment.selectedPosition);

                                    switch (which) {
                                        // Image sharing uses the stored row view, because the
                                        // bitmap is drawn from what is on screen. Choosing a
                                        // target works the same way as for a tap.
                                        case 0: {
                                            final View selectedViewFinal    = EmoticonListFragment.selectedView;
                                            String packageName  =
                                                    EmoticonListFragment.preferences.getString(getResources().getString(R.string.preference_key_messenger_package_name), "");
                                            String activityName =
                                                    EmoticonListFragment.preferences.getString(getResources().getString(R.string.preference_key_messenger_activity_name), "");
                                            // A saved target skips the picker, and the image goes
                                            // to it directly.
                                            if (!("".equals(packageName))) {
                                                shareImage((AutoTextView)selectedViewFinal.findViewById(R.id.list_emoticon_content_tv),
                                                        packageName,
                                                        activityName);
                                            }
                                            else {
                                                // Wait until the share list has been built
                                                ((MainActivity) getActivity()).awaitShareList();

                                                // The activity's list is built by the time
                                                // awaitShareList returns and feeds the picker.
                                                final ArrayList<ShareTarget> shareTargets = ((MainActivity)getActivity()).shareTargets;
                                                new AlertDialog.Builder(getActivity())
                                                        .setTitle(EmoticonListFragment.activity.getResources().getString(R.string.choose_to_share))
                                                        .setAdapter(
                                                                new ShareTargetAdapter(getActivity(), shareTargets).adapter,
                                                                new DialogInterface.OnClickListener() {
                                                                    // Same as the tap flow, but it sends an image and
                                                                    // then saves the target in the static preferences.
                                                                    public void onClick(DialogInterface dialogInterface, int position) {
                                                                        String packageName  =
                                                                                shareTargets.get(position).packageName;
                                                                        String activityName =
                                                                                shareTargets.get(position).activityName;

                                                                        shareImage((AutoTextView)selectedViewFinal.findViewById(R.id.list_emoticon_content_tv),
                                                                                packageName,
                                                                                activityName);

                                                                        // Save choice
                                                                        SharedPreferences.Editor editor = preferences.edit();
                                                                        // The keys are read through the static activity's
                                                                        // resources, the same keys the tap flow writes.
                                                                        editor.putString(activity.getResources().getString(R.string.preference_key_messenger_package_name), packageName);
                                                                        editor.putString(activity.getResources().getString(R.string.preference_key_messenger_activity_name), activityName);
                                                                        editor.apply();

                                                                        // Asks the activity to rebuild its options menu now
                                                                        // that a target is saved.
                                                                        activity.invalidateOptionsMenu();
                                                                    }
                                                                })
                                                        .show(); // new AlertDialog.Builder
                                            }
                                            break;
                                        }
                                        // Copies the content column of the row, not the view's
                                        // text.
                                        case 1: {
                                            // Copy to clipboard
                                            String copyText     =
                                                    cursor.getString(cursor.getColumnIndex(
                                                            getResources().getString(R.string.db_column_content)));

                                            ClipboardManager cm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                            // The label only describes the clip.
                                            ClipData clip       = ClipData.newPlainText("simple text", copyText);

                                            cm.setPrimaryClip(clip);

                                            Toast.makeText(getActivity(),
                                                    getString(R.string.copy_to_clipboard),
                                                    Toast.LENGTH_SHORT).show();
                                            break;
                                        }
                                        case 2: {
                                            // Add to favorite
                                            long time   = System.currentTimeMillis();
                                            // The row id selects exactly one emoticon for the
                                            // update.
                                            int id      =
                                                    cursor.getInt(cursor.getColumnIndex(
                                                            getResources().getString(R.string.db_column_id)));

                                            // Sets the favorite flag to 1 and stores the current
                                            // time in milliseconds as its update time.
                                            ContentValues values    = new ContentValues();
                                            values.put(getResources().getString(R.string.db_column_favorite),
                                                    1);
                                            values.put(getResources().getString(R.string.db_column_favorite_update_time),
                                                    time);

                                            long result     =
                                                    database.update(
                                                            getResources().getString(R.string.db_table_emoticon_list),
                                                            values,
                                                            getResources().getString(R.string.db_column_id) + "=" + String.valueOf(id),
                                                            null);
                                            // update returns the number of rows changed. The toast
                                            // shows only when exactly one row matched, so an
                                            // unmatched id gives no message.
                                            if (result == 1) {
                                                Toast.makeText(getActivity(),
                                                        getString(R.string.add_to_favorite),
                                                        Toast.LENGTH_SHORT).show();
                                            }

                                            break;
                                        }
                                        case 3: {
                                            // Make own emoticon
                                            Intent makeOwnIntent    =
                                                    new Intent(getActivity(), MakeEmoticonActivity.class);
                                            // Reads the emoticon text from the row as the starting
                                            // content for the new emoticon.
                                            String content          =
                                                    cursor.getString(cursor.getColumnIndex(
                                                            getResources().getString(R.string.db_column_content)));
                                            // The emoticon text is passed under the key msg.
                                            makeOwnIntent.putExtra("msg",
                                                    content);
                                            // Started from the activity, so the activity's
                                            // onActivityResult receives the result rather than
                                            // this dialog.
                                            getActivity().startActivityForResult(makeOwnIntent, 1);
                                            break;
                                        }
                                    } // switch
                                }   // onClick()
                            }); // setItems()

            // The dialog closes after any item click, as setItems dialogs do.
            return builder.create();
        }   // onCreateDialog
    }   // SelectionDialogFragment

    /**
     * Maps an adapter position to a child index of the list. If the row is on screen it returns
     * the offset from the first visible position, otherwise the position itself. With rows 3 to 7
     * visible, position 5 gives 2 and position 10 gives 10.
     */
    public int toListIndex(int position, ListView list) {
        // Get the first and last position from the list view
        final int FIRST_POSITION    = list.getFirstVisiblePosition();
        final int LAST_POSITION     =
                (FIRST_POSITION + list.getChildCount() - 1);

        // If the currently selected position is visible, return the selection of its children
        if (position >= FIRST_POSITION &&
                position <= LAST_POSITION) {
            return position - FIRST_POSITION;
        }
        else {
            return position;
        }
    }

    /**
     * Called when this page's visibility in the pager changes, and covers loads that started while
     * another page was shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        /* Show the progress dialog if measuring is still running
         * when this fragment becomes visible */
        if ((isVisibleToUser) &&
            (loading) &&
            (progressDialog != null) &&
            (!(progressDialog.isShowing()))) {
            Log.d("MYDBG",
                  "FragmentOne setUserVisibleHint");

            // The null check covers calls made before onViewCreated has created the dialog.
            progressDialog.show();
        }
    }   // setUserVisibleHint

}   // EmoticonListFragment
