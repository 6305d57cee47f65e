/*
 * Exercises MainActivity's three tabs. Tests cover choosing a group on the first tab and the
 * locale used for group names. They also cover sending an emoticon by tap, either to the stored
 * messenger or through a chooser, and the long-press options: image share, copy, favourite and
 * make-your-own. Finally they check that the Favorites and My Emoticons lists reload from the
 * database. Helpers read a row's content, store a messenger package with its .Share activity in
 * MainActivity's private preferences, and find a ListView in a tab's fragment view.
 */
package gjn.jacob.textemoticons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import app.emoticon.EmoticonFragment;
import app.emoticon.EmoticonListFragment;
import app.emoticon.FavoriteListFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    static String content(Cursor c) {
        // Reads the content column at the cursor's current position, so the cursor must already be
        // positioned on a row.
        return c.getString(c.getColumnIndex("content"));
    }

    static void storeMessenger(MainActivity main, String pkg) {
        // The activity name is the package plus ".Share", the same form that picked targets get in
        // the other tests.
        main.getPreferences(Context.MODE_PRIVATE).edit().putString("messenger_package_name", pkg)
                .putString("messenger_activity_name", pkg + ".Share").commit();
    }

    static ListView list(MainActivity main, int tab, int id) {
        return Host.tab(main, tab).getView().findViewById(id);
    }

    @Test
    public void tappingAGroupListsItsEmoticons() throws Exception {
        MainActivity main = Host.start();
        EmoticonListFragment tab1 = Launch.tab1(main);
        // Menu row 3 is a group of five emoticons. The wait lasts until loading has ended and the
        // adapter holds five rows.
        Host.tap(tab1.menuList, 3);
        Host.until(() -> !tab1.loading && EmoticonListFragment.emoticonAdapter.getCount() == 5);
        assertEquals(3, tab1.selectedGroup);
        assertEquals("(╥﹏╥)", content((Cursor) EmoticonListFragment.emoticonAdapter.getItem(0)));
        assertEquals(5, tab1.measuredSizes.size());
        // The two-line emoticon fits its two lines at the default 16sp.
        assertEquals(16f, tab1.measuredSizes.get(4), 0.01f);
    }

    @Test
    public void tappingTheHeaderOrTheSelectedGroupLoadsNothing() throws Exception {
        MainActivity main = Host.start();
        EmoticonListFragment tab1 = Launch.tab1(main);
        // Tapping row 0, the header, keeps the selection on group 1 and starts no load. Tapping
        // the already selected row 1 loads nothing either, so the six rows stay.
        Host.tap(tab1.menuList, 0);
        assertEquals(1, tab1.selectedGroup);
        assertTrue(!tab1.loading);
        Host.tap(tab1.menuList, 1);
        assertTrue(!tab1.loading);
        assertEquals(6, EmoticonListFragment.emoticonAdapter.getCount());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void traditionalChineseTakesItsOwnGroups() throws Exception {
        assertEquals("開心", Host.firstGroupName(Host.start()));
    }

    @Test
    @Config(qualifiers = "fr")
    public void anUnsupportedLanguageFallsBackToEnglish() throws Exception {
        assertEquals("Happy", Host.firstGroupName(Host.start()));
    }

    @Test
    public void tapSendsTheTextToTheStoredMessenger() throws Exception {
        MainActivity main = Host.start();
        storeMessenger(main, "com.whatsapp");
        // Row 1 is sent as plain text with ACTION_SEND to the stored activity.
        Host.tap(Launch.tab1(main).emoticonList, 1);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals("com.whatsapp.Share", sent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("ヽ(・∀・)ノ", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tapWithAStoredMessengerThatIsGoneAsksForAnother() throws Exception {
        MainActivity main = Host.start();
        storeMessenger(main, "com.gone.app");
        // checkActivities(true) makes the send to the missing package fail, so a tap asks for
        // another messenger.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Host.tap(Launch.tab1(main).emoticonList, 1);
        assertEquals("Choose a messenger", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapAndShareImageDoNotSpinOnTheBuildingFlag() throws Exception {
        MainActivity main = Host.start();
        ListView rows = Launch.tab1(main).emoticonList;
        // The value returned by whileListing must stay below 4000 for both a tap and an image
        // share. Each must end on the "Choose a messenger" dialog.
        assertTrue(Host.whileListing(main, () -> Host.tap(rows, 0)) < 4000);
        assertEquals("Choose a messenger", String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        Host.longPress(rows, 0);
        assertTrue(Host.whileListing(main, () -> Host.pick(0)) < 4000);
        assertEquals("Choose a messenger", String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
    }

    @Test
    public void tapWithNoMessengerAsksStoresAndSends() throws Exception {
        // With one installed target and none stored, a tap shows the chooser. Picking the target
        // sends the tapped text and stores the package.
        Host.installShareTargets("com.example.notes");
        MainActivity main = Host.start();
        Host.tap(Launch.tab1(main).emoticonList, 0);
        Host.pick(0);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals("com.example.notes.Share", sent.getComponent().getClassName());
        assertEquals("(＾▽＾)", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.example.notes", main.getPreferences(Context.MODE_PRIVATE).getString("messenger_package_name", ""));
    }

    @Test
    public void optionsCopyFavouriteAndMakeOwn() throws Exception {
        MainActivity main = Host.start();
        ListView rows = Launch.tab1(main).emoticonList;
        // Long-press options by index are 0 share image, 1 copy, 2 favourite and 3 make-your-own.
        Host.longPress(rows, 2);
        Host.pick(1);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("(≧◡≦)", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Host.longPress(rows, 2);
        Host.pick(2);
        // Queries the database directly to confirm the favourite flag and a nonzero update time.
        Cursor c = EmoticonListFragment.database.rawQuery("SELECT favorite, favorite_update_time FROM emoticon_list WHERE content = '(≧◡≦)'", null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        assertTrue(c.getLong(1) > 0);
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());

        Host.longPress(rows, 2);
        Host.pick(3);
        ShadowActivity.IntentForResult make = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MakeEmoticonActivity.class.getName(), make.intent.getComponent().getClassName());
        assertEquals("(≧◡≦)", make.intent.getStringExtra("msg"));
        // Make-your-own starts MakeEmoticonActivity for a result, with request code 1 and the text
        // in the "msg" extra.
        assertEquals(1, make.requestCode);
    }

    @Test
    public void optionsShareAnImageThroughTheFileProvider() throws Exception {
        MainActivity main = Host.start();
        storeMessenger(main, "com.whatsapp");
        Host.longPress(Launch.tab1(main).emoticonList, 0);
        Host.pick(0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser wraps the real send in EXTRA_INTENT. It is a PNG aimed at the stored
        // activity, with read permission granted on a content URI from the app's file provider.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertEquals("com.whatsapp.Share", share.getComponent().getClassName());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("gjn.jacob.textemoticons.fileprovider", uri.getAuthority());
        // The image is written to images/emoticon.png in the cache directory.
        assertTrue(new File(main.getCacheDir(), "images/emoticon.png").length() > 0);
    }

    @Test
    public void favouritesTabListsNewestFirstAndRemoves() throws Exception {
        MainActivity main = Host.start();
        ListView rows = Launch.tab1(main).emoticonList;
        Host.longPress(rows, 0);
        Host.pick(2);
        // The short sleep gives the second favourite a later update time, so it is listed first.
        // Without it both could share one millisecond and leave the order undecided.
        Thread.sleep(5);
        Host.longPress(rows, 1);
        Host.pick(2);
        Host.tabs(main).viewPager.setCurrentItem(1, false);
        Host.until(() -> FavoriteListFragment.emoticonAdapter.getCount() == 2);
        assertEquals("ヽ(・∀・)ノ", content((Cursor) FavoriteListFragment.emoticonAdapter.getItem(0)));

        ListView favourites = list(main, 1, R.id.fragment_two_list_emoticon);
        // On the Favorites tab, option 2 removes the newest favourite and leaves the older one.
        Host.longPress(favourites, 0);
        Host.pick(2);
        Host.until(() -> FavoriteListFragment.emoticonAdapter.getCount() == 1);
        assertEquals("(＾▽＾)", content((Cursor) FavoriteListFragment.emoticonAdapter.getItem(0)));
    }

    @Test
    public void myEmoticonsListsSavedRowsThenTheMakerRow() throws Exception {
        MainActivity main = Host.start();
        // Two user rows with creation times 1 and 2 are inserted directly. The pause and resume
        // after switching to tab 2 make the list reload.
        EmoticonListFragment.database.execSQL("INSERT INTO emoticon_list_diy (content, creation_time) VALUES ('old', 1), ('new', 2)");
        Host.tabs(main).viewPager.setCurrentItem(2, false);
        Host.main.pause().resume();
        Host.until(() -> !EmoticonFragment.loaded && EmoticonFragment.emoticonAdapter.getCount() == 3);
        // Rows are listed newest first, and the maker row comes last, making three in all.
        assertEquals("new", content((Cursor) EmoticonFragment.emoticonAdapter.getItem(0)));
        assertEquals("+ Make emoticon", content((Cursor) EmoticonFragment.emoticonAdapter.getItem(2)));

        ListView rows = list(main, 2, R.id.fragment_three_list_emoticon);
        // Long-pressing the maker row opens nothing, while tapping it starts MakeEmoticonActivity.
        Host.longPress(rows, 2);
        assertNull(shadowOf(main).getNextStartedActivity());
        Host.tap(rows, 2);
        assertEquals(MakeEmoticonActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // On this tab option 2 deletes the row. A "Deleted" toast appears, and the list reloads to
        // two rows with "old" first.
        Host.longPress(rows, 0);
        Host.pick(2);
        Host.until(() -> !EmoticonFragment.loaded && EmoticonFragment.emoticonAdapter.getCount() == 2);
        assertEquals("old", content((Cursor) EmoticonFragment.emoticonAdapter.getItem(0)));
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        // The list keeps an adapter after the reload.
        assertNotNull(rows.getAdapter());
    }
}
