/*
 * Prints, rather than asserts, what the main screen shows: the action bar title, every pager page
 * title, the first tab's group menu with the selected group marked, and each emoticon with its
 * measured size. tab1 is reused by the other test classes in this package.
 */
package gjn.jacob.textemoticons;

import android.database.Cursor;
import android.widget.ListAdapter;

import app.emoticon.EmoticonListFragment;
import app.emoticon.TabsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README): plays the launcher, follows LoadingActivity to MainActivity and
 * prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Casts pager page 0 to EmoticonListFragment, so a different fragment type on that page throws
     * ClassCastException.
     */
    static EmoticonListFragment tab1(MainActivity main) {
        return (EmoticonListFragment) Host.tab(main, 0);
    }

    @Test
    public void start_example() throws Exception {
        MainActivity main = Host.start();
        System.out.println("Action bar: " + main.getSupportActionBar().getTitle());
        TabsFragment tabs = (TabsFragment) main.getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.viewPager.getAdapter().getCount(); i++) titles.append(" [").append(tabs.viewPager.getAdapter().getPageTitle(i)).append(']');
        System.out.println("Tabs:" + titles);
        EmoticonListFragment tab1 = tab1(main);
        ListAdapter menu = tab1.menuList.getAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            Cursor c = (Cursor) menu.getItem(i);
            // The row whose index equals selectedGroup gets " > " and the others three spaces, so
            // the names line up.
            System.out.println((i == tab1.selectedGroup ? " > " : "   ") + c.getString(c.getColumnIndex("group_name")));
        }
        for (int i = 0; i < EmoticonListFragment.emoticonAdapter.getCount(); i++) {
            Cursor c = (Cursor) EmoticonListFragment.emoticonAdapter.getItem(i);
            // measuredSizes is read by the adapter's row index, so it needs at least one entry per
            // row.
            System.out.println("      " + c.getString(c.getColumnIndex("content")) + "   (" + tab1.measuredSizes.get(i) + " px)");
        }
    }
}
