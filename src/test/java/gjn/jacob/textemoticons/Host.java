package gjn.jacob.textemoticons;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.emoticon.EmoticonDatabase;
import app.emoticon.TabsFragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The host's part in the tests: the launcher, installed apps, the main looper and taps. */
public class Host {
    /** The MainActivity of the last start, to pause and resume it. */
    public static ActivityController<MainActivity> main;

    /** Runs the main looper until the condition holds (the app's timers and tasks use threads). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    public interface Step {
        void run() throws Exception;
    }

    /** Does the step while the flag says the share list is still being built (cleared 5 s later); returns its ms. */
    public static long whileListing(MainActivity main, Step step) throws Exception {
        main.buildingShareList = true;
        new Thread(() -> {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
            main.buildingShareList = false;
        }).start();
        long start = System.currentTimeMillis();
        step.run();
        return System.currentTimeMillis() - start;
    }

    /** Launches the app as the launcher does and returns the MainActivity it opens. */
    public static MainActivity start() throws Exception {
        // The database file outlives a test (its path is fixed once per run): start from the asset.
        new EmoticonDatabase(RuntimeEnvironment.getApplication()).copyFromAssets();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(loading).getNextStartedActivity()) != null);
        Host.main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        MainActivity main = Host.main.get();
        until(() -> !main.buildingShareList && tab(main, 0).getView() != null
                && ((ListView) tab(main, 0).getView().findViewById(R.id.fragment_one_list_emoticon)).getChildCount() > 0);
        return main;
    }

    /** MainActivity opened again with the intent (as its language restart does), once tab 1 has loaded. */
    public static MainActivity restart(Intent intent) throws InterruptedException {
        MainActivity again = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        until(() -> Launch.tab1(again).emoticonAdapter.getCount() > 0 && !Launch.tab1(again).loading);
        return again;
    }

    /** The name of the first real group in tab 1's menu (position 0 is the header). */
    public static String firstGroupName(MainActivity main) {
        Cursor group = (Cursor) Launch.tab1(main).menuList.getAdapter().getItem(1);
        return group.getString(group.getColumnIndex("group_name"));
    }

    public static TabsFragment tabs(MainActivity main) {
        return (TabsFragment) main.getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment);
    }

    /** The fragment of tab i, as the pager holds it. */
    public static Fragment tab(MainActivity main, int i) {
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
    }

    /** Installs apps that take shared text, each with one share activity. */
    public static void installShareTargets(String... packageNames) throws Exception {
        for (String pkg : packageNames) {
            ComponentName component = new ComponentName(pkg, pkg + ".Share");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addDataType("text/plain");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }

    /** The row at position as the list shows it, after the looper has settled. */
    public static View row(ListView list, int position) throws InterruptedException {
        until(() -> list.getChildCount() > position - list.getFirstVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    public static void tap(ListView list, int position) throws InterruptedException {
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        until(() -> true);
    }

    public static void longPress(ListView list, int position) throws InterruptedException {
        View row = row(list, position);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks item i of the dialog on top (options or share targets). */
    public static void pick(int i) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) dialog).getListView();
        items.performItemClick(row(items, i), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
