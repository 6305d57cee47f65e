/*
 * Checks the first launch from LoadingActivity to MainActivity and what the main screen shows by
 * default. That means three named tabs and a six-row group menu that starts with a header row. The
 * first group is selected, and its six emoticons each have a measured size.
 */
package gjn.jacob.textemoticons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import androidx.viewpager.widget.PagerAdapter;

import app.emoticon.EmoticonListFragment;
import app.emoticon.TabsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchOpensMainActivity() throws Exception {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent, because getNextStartedActivity
        // removes it from the queue.
        Host.until(() -> (next[0] = shadowOf(loading).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(loading.isFinishing());
    }

    @Test
    public void mainScreenShowsThreeTabsAndTheFirstGroup() throws Exception {
        MainActivity main = Host.start();
        TabsFragment tabs = (TabsFragment) main.getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment);
        PagerAdapter pages = tabs.viewPager.getAdapter();
        assertEquals(3, pages.getCount());
        assertEquals("Emoticons", pages.getPageTitle(0));
        assertEquals("Favorites", pages.getPageTitle(1));
        assertEquals("My Emoticons", pages.getPageTitle(2));
        assertEquals(3, tabs.getView().<SlidingTabLayout>findViewById(R.id.sliding_tabs).getTabStrip().getChildCount());

        EmoticonListFragment tab1 = Launch.tab1(main);
        assertEquals(6, tab1.menuList.getAdapter().getCount());
        Cursor header = (Cursor) tab1.menuList.getAdapter().getItem(0);
        // Row 0 is a header with group_id 999. The selected group, "Happy", is row 1.
        assertEquals(999, header.getInt(header.getColumnIndex("group_id")));
        assertEquals("Happy", Host.firstGroupName(main));
        assertEquals(6, EmoticonListFragment.emoticonAdapter.getCount());
        Cursor row = (Cursor) EmoticonListFragment.emoticonAdapter.getItem(0);
        assertEquals("(＾▽＾)", row.getString(row.getColumnIndex("content")));
        // There is one measured size per emoticon row.
        assertEquals(6, tab1.measuredSizes.size());
    }
}
