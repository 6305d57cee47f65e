/*
 * Covers MainActivity's options menu. Choosing a messenger stores its package and activity names
 * in the activity's private preferences, and its icon then replaces the launcher icon on menu item
 * 0. Further tests check the order of share targets, the recommend item that sends the
 * recommend_url text, and language switching. Switching restarts MainActivity, which then shows
 * the chosen locale's titles and group names.
 */
package gjn.jacob.textemoticons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.widget.PopupMenu;

import app.emoticon.ShareTarget;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * The activity-private preferences file that holds messenger_package_name,
     * messenger_activity_name and language.
     */
    static SharedPreferences prefs(MainActivity main) {
        return main.getPreferences(Context.MODE_PRIVATE);
    }

    /** Item 0's icon as onCreateOptionsMenu sets it. */
    static Drawable messengerIcon(MainActivity main) {
        // Fills a throwaway PopupMenu's menu through onCreateOptionsMenu, so the icon is the one
        // the activity sets, without opening the real menu.
        Menu menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        return menu.getItem(0).getIcon();
    }

    static int messengerIconRes(MainActivity main) {
        // Resolves the icon to the resource it was created from, for comparison with
        // R.mipmap.ic_launcher.
        return shadowOf(messengerIcon(main)).getCreatedFromResId();
    }

    @Test
    public void chooseMessengerStoresItAndShowsItsIcon() throws Exception {
        // The second package installed is a listed messenger, so it becomes item 0 in the dialog.
        // Picking it stores its package and its .Share activity.
        Host.installShareTargets("com.example.notes", "com.whatsapp");
        Drawable whatsapp = new ColorDrawable(Color.GREEN);
        // Registering this Drawable for the package lets the test check that the same instance
        // appears on the menu.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon("com.whatsapp", whatsapp);
        MainActivity main = Host.start();
        assertEquals(R.mipmap.ic_launcher, messengerIconRes(main));
        shadowOf(main).clickMenuItem(R.id.action_app);
        Host.pick(0);
        assertEquals("com.whatsapp", prefs(main).getString("messenger_package_name", ""));
        assertEquals("com.whatsapp.Share", prefs(main).getString("messenger_activity_name", ""));
        assertSame(whatsapp, messengerIcon(main));
    }

    @Test
    public void aStoredAppThatIsGoneShowsTheLauncherIconAndRecommendAsksAgain() throws Exception {
        MainActivity main = Host.start();
        TabsTest.storeMessenger(main, "com.gone.app");
        assertEquals(R.mipmap.ic_launcher, messengerIconRes(main));
        // checkActivities(true) makes starting an activity that doesn't resolve fail. The stored
        // but uninstalled messenger is then treated as gone, and the chooser toast appears.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.action_share_app);
        assertEquals("Choose a messenger", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listedMessengersComeFirstInTheListsOrder() throws Exception {
        // Of four targets, the two listed packages come first in a fixed order, whatever the
        // install order. The other two follow in an order the test leaves open.
        Host.installShareTargets("com.example.notes", "com.tencent.mm", "com.example.mail", "com.whatsapp");
        MainActivity main = Host.start();
        List<String> order = new ArrayList<>();
        for (ShareTarget target : main.shareTargets) order.add(target.packageName);
        assertEquals("com.whatsapp", order.get(0));
        assertEquals("com.tencent.mm", order.get(1));
        assertTrue(order.subList(2, 4).contains("com.example.notes"));
        assertTrue(order.subList(2, 4).contains("com.example.mail"));
    }

    @Test
    public void recommendGoesStraightToTheStoredMessenger() throws Exception {
        MainActivity main = Host.start();
        TabsTest.storeMessenger(main, "com.whatsapp");
        shadowOf(main).clickMenuItem(R.id.action_share_app);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals("com.whatsapp.Share", sent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Recommend sends the recommend_url string as EXTRA_TEXT straight to the stored activity,
        // with no dialog.
        assertEquals(main.getString(R.string.recommend_url), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recommendWithNoMessengerAsksFirst() throws Exception {
        Host.installShareTargets("com.example.notes");
        MainActivity main = Host.start();
        shadowOf(main).clickMenuItem(R.id.action_share_app);
        // With no messenger stored, the chooser comes first. The pick is stored, and the send then
        // goes ahead.
        Host.pick(0);
        assertEquals("com.example.notes", prefs(main).getString("messenger_package_name", ""));
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals("com.example.notes.Share", sent.getComponent().getClassName());
        assertEquals(main.getString(R.string.recommend_url), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pickingJapaneseRestartsInJapanese() throws Exception {
        MainActivity main = Host.start();
        shadowOf(main).clickMenuItem(R.id.action_language);
        // Item 1 is Japanese. Choosing it stores "ja", finishes the activity and starts
        // MainActivity again.
        Host.pick(1);
        assertEquals("ja", prefs(main).getString("language", ""));
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // The restarted activity must show the Japanese action bar title, tab title and first
        // group name.
        MainActivity again = Host.restart(restart);
        assertEquals("テキスト顔文字", again.getSupportActionBar().getTitle().toString());
        assertEquals("お気に入り", Host.tabs(again).viewPager.getAdapter().getPageTitle(1));
        assertEquals("嬉しい", Host.firstGroupName(again));
    }

    @Test
    public void simplifiedChineseTakesItsBranch() throws Exception {
        MainActivity main = Host.start();
        // Setting "zh-rCN" directly and restarting reaches the simplified Chinese branch without
        // the dialog.
        prefs(main).edit().putString("language", "zh-rCN").commit();
        MainActivity again = Host.restart(main.getIntent());
        assertEquals("收藏", Host.tabs(again).viewPager.getAdapter().getPageTitle(1));
        assertEquals("开心", Host.firstGroupName(again));
    }

    @Test
    public void pickingTheCurrentLanguageChangesNothing() throws Exception {
        MainActivity main = Host.start();
        prefs(main).edit().putString("language", "en").commit();
        shadowOf(main).clickMenuItem(R.id.action_language);
        // Item 0 matches the stored "en", so nothing is finished or started.
        Host.pick(0);
        assertTrue(!main.isFinishing());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
