/*
 * Drives LoadingActivity and MainActivity under Robolectric to check four start-up jobs: the
 * launch counter that decides whether an interstitial ad is requested, the database upgrade
 * tracked by db_version, the rate prompt driven by the apprate_prefs counters, and the crash
 * handler whose flag stops that prompt. The app and the tests share state through two
 * SharedPreferences files. Each test seeds those files before building an activity and reads them
 * back afterwards.
 */
package gjn.jacob.textemoticons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.crash.CrashFlagHandler;
import app.emoticon.EmoticonDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {

    /**
     * Opens the preferences file named "LoadingActivity", where the tests seed and read
     * app_launch_count and db_version.
     */
    static SharedPreferences loadingPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("LoadingActivity", Context.MODE_PRIVATE);
    }

    static SharedPreferences ratePrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE);
    }

    /** Launch n of the app: is an interstitial asked for? */
    static LoadingActivity launch(int n) {
        // Stores n - 1 because the activity counts the launch itself: launch(6) stores 5, and the
        // test then reads 6.
        loadingPrefs().edit().putInt("app_launch_count", n - 1).commit();
        // setup() runs create, start, resume and visible before the activity is returned.
        return Robolectric.buildActivity(LoadingActivity.class).setup().get();
    }

    @Test
    public void launchSixAsksForAnAdAndGoesOnWhenItFails() {
        LoadingActivity loading = launch(6);
        assertNotNull(loading.interstitialAd);
        assertEquals(6, loadingPrefs().getInt("app_launch_count", 0));
        // The next activity is checked only after the queued main-thread work has run, because the
        // hand-off to MainActivity follows the ad request's outcome.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAdThatFailsWhileTheUserIsAwayOpensTheMainScreenOnce() throws Exception {
        // A stored 5 makes this launch number 6, the launch that asks for an ad.
        loadingPrefs().edit().putInt("app_launch_count", 5).commit();
        // Pausing right after resume means the ad outcome arrives while the activity is not in the
        // foreground.
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).create().start().resume().pause();
        shadowOf(Looper.getMainLooper()).idle(); // the failure comes in while paused
        loading.resume();
        // This first started activity must appear once the activity resumes.
        // getNextStartedActivity removes the intent it returns, so this one is consumed here.
        Host.until(() -> shadowOf(loading.get()).getNextStartedActivity() != null);
        // The sleep and the second idle give any other path, such as a timeout, time to start
        // MainActivity again. None may do so, so the queue must now be empty.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(loading.get()).getNextStartedActivity());
    }

    @Test
    public void launchesThreeAndFiveAskForNoAd() {
        // Launches 3 and 5 store 2 and 4 beforehand and request no interstitial. A fresh launch 5
        // also ends with adLoadTimedOut set.
        assertNull(launch(3).interstitialAd);
        assertNull(launch(5).interstitialAd);
        assertTrue(launch(5).adLoadTimedOut);
    }

    @Test
    public void upgradeCarriesFavouritesAndUserRowsOver() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The current asset is copied under the version-1 name. The test therefore checks only
        // that rows are carried over, not any change of schema.
        File old = new File(EmoticonDatabase.DB_PATH + "emoticon_001.db");
        try (java.io.InputStream in = app.getAssets().open("emoticon_002.db")) {
            Files.copy(in, old.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(old.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Marks row 7 as a favourite and adds one user row, each with a distinct timestamp. The
        // later asserts can then tell that the values were carried over and not regenerated.
        db.execSQL("UPDATE emoticon_list SET favorite = 1, favorite_update_time = 1765000000123 WHERE _id = 7");
        db.execSQL("INSERT INTO emoticon_list_diy (content, creation_time) VALUES ('mine', 1765000000456)");
        db.close();
        // Storing db_version 1 makes the next LoadingActivity treat the database as out of date.
        // After it runs, 2 is stored.
        loadingPrefs().edit().putInt("db_version", 1).commit();

        Robolectric.buildActivity(LoadingActivity.class).setup();
        assertEquals(2, loadingPrefs().getInt("db_version", 0));
        // Opens the upgraded file read-only by its path, so the assertions see what is on disk.
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(EmoticonDatabase.DB_PATH + "emoticon_002.db", null, SQLiteDatabase.OPEN_READONLY);
        Cursor favourite = upgraded.rawQuery("SELECT favorite, favorite_update_time FROM emoticon_list WHERE _id = 7", null);
        favourite.moveToFirst();
        assertEquals(1, favourite.getInt(0));
        assertEquals(1765000000123L, favourite.getLong(1));
        Cursor mine = upgraded.rawQuery("SELECT content, creation_time FROM emoticon_list_diy", null);
        assertEquals(1, mine.getCount());
        mine.moveToFirst();
        assertEquals("mine", mine.getString(0));
        assertEquals(1765000000456L, mine.getLong(1));
        upgraded.close();
    }

    @Test
    public void firstRunStoresTheVersionAndAFailedUpgradeStoresNothing() throws Exception {
        // With no stored db_version, a first launch still records version 2.
        Robolectric.buildActivity(LoadingActivity.class).setup();
        assertEquals(2, loadingPrefs().getInt("db_version", 0));

        // Resetting to 1 forces another upgrade. Replacing the current database file with a
        // directory makes the asset copy fail, and the stored version must then stay 1.
        loadingPrefs().edit().putInt("db_version", 1).commit();
        File current = new File(EmoticonDatabase.DB_PATH + "emoticon_002.db");
        current.delete();
        assertTrue(current.mkdir()); // the asset can't be copied over a folder
        try {
            Robolectric.buildActivity(LoadingActivity.class).setup();
            assertEquals(1, loadingPrefs().getInt("db_version", 0));
        } finally {
            // The directory is removed even when the assertion fails.
            current.delete();
        }
    }

    /** The rate dialog, if MainActivity showed one. */
    static AlertDialog rateDialog() {
        // Scans every dialog shown so far and returns the first AlertDialog that is still showing
        // and titled "Rate Text Emoticons". Returns null if there is none, and skips dismissed
        // dialogs through isShowing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && "Rate Text Emoticons".equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void ratePromptShowsFromTheThirdLaunch() throws Exception {
        // The first two launches show no prompt. The third raises launch_count to 3 and shows it.
        Host.start();
        Host.start();
        assertNull(rateDialog());
        MainActivity main = Host.start();
        assertEquals(3, ratePrefs().getLong("launch_count", 0));
        // The positive button opens the market page for this package and sets dont_show_again.
        // After that, a fourth launch leaves launch_count at 3.
        rateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=gjn.jacob.textemoticons", market.getDataString());
        assertTrue(ratePrefs().getBoolean("dont_show_again", false));
        Host.start();
        assertEquals(3, ratePrefs().getLong("launch_count", 0));
    }

    @Test
    public void ratePromptDeclineAndLater() throws Exception {
        // Each part seeds launch_count with 2, so the next launch is the third and shows the
        // prompt.
        ratePrefs().edit().putLong("launch_count", 2).commit();
        Host.start();
        // The neutral button resets launch_count to 0 and leaves dont_show_again false. Cancelling
        // the dialog below also resets the count to 0.
        rateDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ratePrefs().getLong("launch_count", -1));
        assertFalse(ratePrefs().getBoolean("dont_show_again", false));

        ratePrefs().edit().putLong("launch_count", 2).commit();
        Host.start();
        rateDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ratePrefs().getLong("launch_count", -1));

        ratePrefs().edit().putLong("launch_count", 2).commit();
        Host.start();
        // Of the three buttons, only the negative one sets dont_show_again.
        rateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ratePrefs().getBoolean("dont_show_again", false));
    }

    @Test
    public void aRecordedCrashStopsTheRatePrompt() throws Exception {
        // The count is already past the threshold, yet the stored crash flag suppresses the prompt
        // and the count stays at 5 instead of rising.
        ratePrefs().edit().putLong("launch_count", 5).putBoolean("pref_app_has_crashed", true).commit();
        Host.start();
        assertNull(rateDialog());
        assertEquals(5, ratePrefs().getLong("launch_count", 0));
    }

    @Test
    public void anUncaughtExceptionSetsTheCrashFlagThenHandsOn() throws Exception {
        // The previous default handler is saved here and restored in finally, so the handler
        // installed during this test does not leak into later tests in the same JVM.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] handed = new Throwable[1];
        Thread.UncaughtExceptionHandler recorder = (thread, e) -> handed[0] = e;
        Thread.setDefaultUncaughtExceptionHandler(recorder);
        try {
            // After two launches the installed handler must still wrap recorder. This shows the
            // second launch did not wrap a CrashFlagHandler inside another.
            Host.start();
            Host.start();
            CrashFlagHandler handler = (CrashFlagHandler) Thread.getDefaultUncaughtExceptionHandler();
            assertSame(recorder, handler.defaultHandler);
            RuntimeException crash = new RuntimeException("crash");
            // A direct call sets pref_app_has_crashed and hands the same Throwable on to the
            // wrapped handler, which records it in handed[0].
            handler.uncaughtException(Thread.currentThread(), crash);
            assertTrue(ratePrefs().getBoolean("pref_app_has_crashed", false));
            assertSame(crash, handed[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
