package gjn.jacob.textemoticons;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListAdapter;

import app.emoticon.EmoticonListFragment;
import app.emoticon.TabsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README): plays the launcher, follows LoadingActivity to MainActivity and
 * prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Runs the main looper until the condition holds (the app's timers and tasks use threads). */
    static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static MainActivity start() throws InterruptedException {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(loading).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        until(() -> tab1(main).emoticonAdapter.getCursor() != null && !tab1(main).loading);
        return main;
    }

    static EmoticonListFragment tab1(MainActivity main) {
        return (EmoticonListFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EmoticonListFragment).findFirst().get();
    }

    @Test
    public void start_example() throws InterruptedException {
        MainActivity main = start();
        System.out.println("Action bar: " + main.getSupportActionBar().getTitle());
        TabsFragment tabs = (TabsFragment) main.getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.viewPager.getAdapter().getCount(); i++) titles.append(" [").append(tabs.viewPager.getAdapter().getPageTitle(i)).append(']');
        System.out.println("Tabs:" + titles);
        EmoticonListFragment tab1 = tab1(main);
        ListAdapter menu = tab1.menuList.getAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            Cursor c = (Cursor) menu.getItem(i);
            System.out.println((i == tab1.selectedGroup ? " > " : "   ") + c.getString(c.getColumnIndex("group_name")));
        }
        for (int i = 0; i < EmoticonListFragment.emoticonAdapter.getCount(); i++) {
            Cursor c = (Cursor) EmoticonListFragment.emoticonAdapter.getItem(i);
            System.out.println("      " + c.getString(c.getColumnIndex("content")) + "   (" + tab1.measuredSizes.get(i) + " px)");
        }
    }
}
