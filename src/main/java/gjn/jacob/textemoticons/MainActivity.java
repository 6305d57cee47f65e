package gjn.jacob.textemoticons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import app.emoticon.ShareTarget;
import app.emoticon.ShareTargetAdapter;
import app.emoticon.TabsFragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.tjeannin.apprate.AppRate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Provides an entry point.
 * When the user start the application, he/she will first see this activity.
 * This activity contains the fragment container that is to be initialized with
 * the TabsFragment.
 * This activity handles the application language setting as well as provide a way to let user to set messenger application.
 * This activity will also build up an array list containing all messenger details
 */

public class MainActivity extends AppCompatActivity {

    public AdView adView;
    public SharedPreferences preferences;

    /**
     * Filled by buildShareTargetList in priority order. Dialog positions index straight into this
     * list, so its order must match the adapter built from it.
     */
    public ArrayList<ShareTarget> shareTargets = new ArrayList<>();
    // Written by the list building thread
    public volatile boolean buildingShareList = false;
    // The thread that builds shareTargets; awaitShareList joins it
    public Thread shareListBuilder;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from MakeEmoticonActivity: switch to the third tab
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data.getBooleanExtra("isFromMakeEmoticonActivity", false)) {
            ((TabsFragment) getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment)).viewPager.setCurrentItem(2, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Add the fragment in order to display the different section of the application
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.activity_main_fragment, new TabsFragment(), null);
            fragmentTransaction.commit();
        }

        // Load AppRate with custom settings.
        AlertDialog.Builder customRater = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.apprate_title))
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(getString(R.string.apprate_message))
                .setPositiveButton(getString(R.string.apprate_btn_positive), null)
                .setNegativeButton(getString(R.string.apprate_btn_negative), null)
                .setNeutralButton(getString(R.string.apprate_btn_neutral), null);

        AppRate appRater = new AppRate(this);
        // Days since the first launch before prompting
        appRater.minDaysUntilPrompt = 0L;
        // Launches before prompting
        appRater.minLaunchesUntilPrompt = 3L;
        // Whether to prompt even after the app has crashed
        appRater.showIfAppHasCrashed = false;
        appRater.dialogBuilder = customRater;
        Log.d("AppRater", "Init AppRate");
        // Counting and prompting stop for good once dont_show_again is set. After a recorded crash
        // they also stop, unless showIfAppHasCrashed allows it.
        if (!appRater.preferences.getBoolean("dont_show_again", false) && (!appRater.preferences.getBoolean("pref_app_has_crashed", false) || appRater.showIfAppHasCrashed)) {
            if (!appRater.showIfAppHasCrashed) {
                Log.d("AppRater", "Init AppRate ExceptionHandler");
                Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
                // The type check keeps a second onCreate from wrapping the handler again. The
                // handler already installed is passed into the new one.
                if (!(currentHandler instanceof app.crash.CrashFlagHandler)) {
                    Thread.setDefaultUncaughtExceptionHandler(new app.crash.CrashFlagHandler(currentHandler, appRater.context));
                }
            }
            SharedPreferences.Editor raterEditor = appRater.preferences.edit();
            // onCreate also runs after a configuration change or the language restart below, so
            // each of those counts as a launch.
            long launchCount = appRater.preferences.getLong("launch_count", 0L) + 1L;
            raterEditor.putLong("launch_count", launchCount);
            long firstLaunchDate = appRater.preferences.getLong("date_firstlaunch", 0L);
            // Zero means no first launch has been recorded, so the current time is stored once and
            // kept afterwards.
            if (firstLaunchDate == 0L) {
                firstLaunchDate = System.currentTimeMillis();
                raterEditor.putLong("date_firstlaunch", firstLaunchDate);
            }
            if (launchCount >= appRater.minLaunchesUntilPrompt) {
                // minDaysUntilPrompt is counted in days of 86,400,000 ms. With 0 the prompt shows as
                // soon as launchCount reaches minLaunchesUntilPrompt (3). With 2 it would also wait
                // 172,800,000 ms after the first launch.
                if (System.currentTimeMillis() >= appRater.minDaysUntilPrompt * 86400000L + firstLaunchDate) {
                    AlertDialog.Builder raterBuilder = appRater.dialogBuilder;
                    if (raterBuilder != null) {
                        Log.d("AppRater", "Create custom dialog.");
                        AlertDialog raterDialog = raterBuilder.create();
                        raterDialog.show();
                        // The buttons exist only after show(), so their texts are read back here.
                        // They are then set again with appRater as the listener, because the
                        // builder above passed null listeners.
                        String positiveText = (String) raterDialog.getButton(AlertDialog.BUTTON_POSITIVE).getText();
                        String neutralText = (String) raterDialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText();
                        String negativeText = (String) raterDialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText();
                        raterDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveText, appRater);
                        raterDialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutralText, appRater);
                        raterDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeText, appRater);
                        raterDialog.setOnCancelListener(appRater);
                    } else {
                        Log.d("AppRater", "Create default dialog.");
                        String title = "Rate " + AppRate.getApplicationName(appRater.context.getApplicationContext());
                        String message = "If you enjoy using " + AppRate.getApplicationName(appRater.context.getApplicationContext())
                                + ", please take a moment to rate it. Thanks for your support!";
                        new AlertDialog.Builder(appRater.context).setTitle(title).setMessage(message).setPositiveButton("Rate it !", appRater)
                                .setNegativeButton("No thanks", appRater).setNeutralButton("Remind me later", appRater)
                                .setOnCancelListener(appRater).create().show();
                    }
                }
            }
            // Committed even when no dialog was shown, so the incremented count persists on every
            // counted launch.
            raterEditor.commit();
        }

        // Ad initializing
        // AdMob
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Also assigns the preferences field that the menu handlers rely on.
        applyLanguageSetting();

        // Building the list queries the package manager and loads labels and icons, so it runs off
        // the UI thread. The menu actions call awaitShareList before reading shareTargets.
        shareListBuilder = new Thread(new Runnable() {
            @Override
            public void run() {
                buildShareTargetList();
            }
        });
        shareListBuilder.start();

        // Set actionbar title color
        getSupportActionBar().setElevation(0.0f);
        Spannable abTitle = new SpannableString(getSupportActionBar().getTitle());
        abTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_actionbar_title)), 0, abTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(abTitle);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        // An empty string means no messenger has been chosen yet. The key is shared with
        // onOptionsItemSelected, and both read the same activity-private preferences.
        String selectedApp_packageName = preferences.getString(getResources().getString(R.string.preference_key_messenger_package_name), "");

        if (!"".equals(selectedApp_packageName)) {
            try {
                Drawable icon = getPackageManager().getApplicationIcon(selectedApp_packageName);
                // Item 0 of menu_main is taken to be the messenger item.
                MenuItem item = menu.getItem(0);
                item.setIcon(icon);
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                // The stored app is no longer installed, so the launcher icon is shown instead.
                menu.getItem(0).setIcon(R.mipmap.ic_launcher);
            }
        } else {
            menu.getItem(0).setIcon(R.mipmap.ic_launcher);
        }

        return true;
    }

    /**
     * This listener handles the item clicking events in the menu action bar.
     * There are three tasks this listener needs to handle.
     * 1. let the user choose one of the messenger applications installed on device.
     * 2. recommend this application through the chosen messenger.
     * 3. handle the settings of the application like language
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_app:
                awaitShareList();
                AlertDialog.Builder shareListDialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.choose_to_share))
                        .setAdapter(new ShareTargetAdapter(this, shareTargets).adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is a position in shareTargets, because the adapter was
                                // built from that same list.
                                String selectedApp_packageName = shareTargets.get(which).packageName;
                                String selectedApp_activityName = shareTargets.get(which).activityName;

                                SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
                                editor.putString(getResources().getString(R.string.preference_key_messenger_package_name), selectedApp_packageName);
                                editor.putString(getResources().getString(R.string.preference_key_messenger_activity_name), selectedApp_activityName);
                                editor.apply();

                                // Makes onCreateOptionsMenu run again so item 0 shows the newly
                                // chosen app's icon.
                                invalidateOptionsMenu();
                            }
                        });
                shareListDialogBuilder.show();
                return true;

            case R.id.action_share_app:
                // "Recommend this app to your friend" is clicked.

                Toast.makeText(this, getString(R.string.recommend_to_friend), Toast.LENGTH_LONG).show();

                final String recommendationURL = getString(R.string.recommend_url);

                // Uses the preferences field, which applyLanguageSetting assigns during onCreate,
                // before any menu item can be selected.
                String selectedApp_packageName_share = preferences.getString(getResources().getString(R.string.preference_key_messenger_package_name), "");
                String selectedApp_activityName_share = preferences.getString(getResources().getString(R.string.preference_key_messenger_activity_name), "");
                if (!"".equals(selectedApp_packageName_share)) {
                    // User has selected a messenger app before.
                    // Directly start the messenger.
                    Intent intent = new Intent();
                    // Both the package and the activity name are stored, so the send goes straight
                    // to the chosen activity without a chooser.
                    intent.setComponent(new ComponentName(selectedApp_packageName_share, selectedApp_activityName_share));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, recommendationURL);

                    startMessenger(intent);
                } else {
                    // User has not selected a messenger app before.
                    // Show the selection dialog.
                    awaitShareList();
                    AlertDialog.Builder messengerDialogBuilder = new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.choose_to_share))
                            .setAdapter(new ShareTargetAdapter(this, shareTargets).adapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String selectedApp_packageName_share = shareTargets.get(which).packageName;
                                    String selectedApp_activityName_share = shareTargets.get(which).activityName;

                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString(getResources().getString(R.string.preference_key_messenger_package_name), selectedApp_packageName_share);
                                    editor.putString(getResources().getString(R.string.preference_key_messenger_activity_name), selectedApp_activityName_share);
                                    editor.apply();

                                    invalidateOptionsMenu();

                                    Intent intent = new Intent();
                                    intent.setComponent(new ComponentName(selectedApp_packageName_share, selectedApp_activityName_share));
                                    intent.setAction(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, recommendationURL);

                                    startActivity(intent);
                                }
                            });
                    messengerDialogBuilder.show();
                }

                return true;

            case R.id.action_language:
                // Let the user choose the language for the application to display
                // When the user has finished making his/her selection, the application will restart with
                // the particular language setting.

                final String[] USER_FRIENDLY_LANGUAGES = getResources().getStringArray(R.array.setting_language_selection_list);
                // This array runs parallel to USER_FRIENDLY_LANGUAGES. The index picked in the
                // display list selects the code here, so both arrays need the same length and
                // order.
                final String[] SUPPORTED_LANGUAGES = getResources().getStringArray(R.array.supported_languages);

                ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, USER_FRIENDLY_LANGUAGES);
                AlertDialog.Builder langDialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.action_language))
                        .setAdapter(langAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String currentLanguageSetting = preferences.getString(getResources().getString(R.string.preference_key_language), "");
                                String newLanguageSetting = SUPPORTED_LANGUAGES[which];

                                // Choosing the current language changes nothing and skips the
                                // restart.
                                if (!newLanguageSetting.equals(currentLanguageSetting)) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString(getResources().getString(R.string.preference_key_language), newLanguageSetting);
                                    editor.apply();

                                    // Restart the activity so that the language setting can be applied
                                    finish();
                                    // Relaunching with the same intent runs onCreate again, and
                                    // applyLanguageSetting then reads the new value.
                                    startActivity(MainActivity.this.getIntent());
                                }
                            }
                        });
                langDialogBuilder.show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        adView.resume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    /**
     * Starts the stored messenger; if it has been uninstalled since, asks for another one.
     */
    public void startMessenger(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.choose_to_share), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Waits, without spinning, until the thread started in onCreate has built the share list.
     */
    public void awaitShareList() {
        try {
            shareListBuilder.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Build up the share list. Put social apps on the top of the list.
     * ActionBar will use this list to display the messengers that the user has installed.
     */
    public void buildShareTargetList() {
        buildingShareList = true;

        Log.d("MYDBG", "isMakingPackageItemList (true): " + buildingShareList);

        // Get a list of social messenger apps
        final String[] socialMessengerPackageNames = getResources().getStringArray(R.array.messenger_package_name_list);
        ArrayList<String> socialPackageList = new ArrayList<String>(Arrays.asList(socialMessengerPackageNames));

        PackageManager packageManager = getPackageManager();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // find all activities that accept shared plain text
        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(shareIntent, 0);

        // Put the social networks at the top of the list, in the order of the messenger list
        if (!resInfos.isEmpty()) {
            // Moves social apps to the front in the order of messenger_package_name_list. For each
            // slot i, the earliest-listed social package still found at or after i is swapped into
            // i. Example: list [A, B], resolved [X, B, A]: i=0 takes A from index 2 giving [A, B,
            // X]; i=1 keeps B; i=2 finds nothing. The swaps can reorder non-social entries, since
            // X moved from 0 to 2. A package with several share activities fills several slots.
            for (int i = 0; i < resInfos.size(); i++) {
                search:
                for (int j = 0; j < socialPackageList.size(); j++) {
                    for (int k = i; k < resInfos.size(); k++) {
                        if (socialPackageList.get(j).equals(resInfos.get(k).activityInfo.packageName)) {
                            Collections.swap(resInfos, i, k);
                            break search;
                        }
                    }
                }
            }

            // Store the details of every share target
            for (ResolveInfo info : resInfos) {
                shareTargets.add(new ShareTarget(
                        info.loadLabel(packageManager).toString(),
                        info.activityInfo.packageName,
                        info.activityInfo.name,
                        info.loadIcon(packageManager)));

                info.loadIcon(packageManager);
            }
        }

        buildingShareList = false;
        Log.d("MYDBG", "isMakingPackageItemList (false): " + buildingShareList);
    }

    /**
     * Set up the app based on the language setting by the user.
     */
    public void applyLanguageSetting() {
        preferences = getPreferences(MODE_PRIVATE);

        // If this is the first time the user uses the app, the default language will be used.
        String languageSetting = preferences.getString(getResources().getString(R.string.preference_key_language), "");

        Locale locale;
        // "zh-rCN" and "zh-rTW" use the resource qualifier form, which new Locale() would not
        // split into language and region, so they are mapped explicitly. Any other non-empty value
        // is taken as a bare language code.
        if ("".equals(languageSetting)) {
            locale = getResources().getConfiguration().locale;
        } else if ("zh-rCN".equals(languageSetting)) // Setting for Simplified Chinese
        {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if ("zh-rTW".equals(languageSetting)) // Setting for Traditional Chinese
        {
            locale = Locale.TRADITIONAL_CHINESE;
        } else {
            locale = new Locale(languageSetting);
        }

        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        // Runs before the title string is read, so the title comes out in the chosen language.
        getResources().updateConfiguration(config, null);

        // Set app title
        getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
    }
}
