/*
 * Checks MakeEmoticonActivity. The main flow opens it from the main screen, composes text from its
 * popup of emoticon pages, saves to emoticon_list_diy and hands the result back to MainActivity.
 * Further tests cover the popup button's icon, insert and delete with a selection, empty saves,
 * and the shrinking of the preview text. open builds the activity from an intent, and tapCell
 * reaches a popup cell through the same pager the user sees.
 */
package gjn.jacob.textemoticons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import app.emoticon.EmoticonFragment;
import app.emoticon.EmoticonGridAdapter;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MakeEmoticonTest {

    static MakeEmoticonActivity open(Intent intent) {
        return Robolectric.buildActivity(MakeEmoticonActivity.class, intent).setup().get();
    }

    /** Taps cell i of popup page p, as the page's grid shows it. */
    static void tapCell(MakeEmoticonActivity maker, int page, int i) {
        // Clicking tab strip child page selects that pager page, and idling the looper lets the
        // pager create its views.
        maker.tabs.getTabStrip().getChildAt(page).performClick();
        assertEquals(page, maker.emoticonPager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idle();
        // Pager children are not in page order and include neighbouring pages. The right grid is
        // therefore found by matching its adapter's emoticons list, by identity, against the list
        // for that page.
        for (int c = 0; c < maker.emoticonPager.getChildCount(); c++) {
            GridView grid = maker.emoticonPager.getChildAt(c).findViewById(R.id.emoticons_popup_gridview);
            if (((EmoticonGridAdapter) grid.getAdapter()).emoticons == maker.emoticonAdapter.pages.get(page)) {
                // getView builds a fresh cell for index i, and that cell's click is performed.
                grid.getAdapter().getView(i, null, grid).performClick();
                return;
            }
        }
        // Reached when no pager child holds that page's list.
        throw new AssertionError("page " + page + " not shown");
    }

    @Test
    public void makeFromTabThreeAndSeeTheRowFirst() throws Exception {
        MainActivity main = Host.start();
        // Tab index 2 is My Emoticons. Its last row is the maker row, which starts
        // MakeEmoticonActivity for a result.
        Host.tabs(main).viewPager.setCurrentItem(2, false);
        ListView rows = TabsTest.list(main, 2, R.id.fragment_three_list_emoticon);
        // Waits until EmoticonFragment has finished loading and the list has an adapter, then taps
        // the last row.
        Host.until(() -> !EmoticonFragment.loaded && rows.getAdapter() != null);
        Host.tap(rows, rows.getAdapter().getCount() - 1);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // MainActivity is paused while the maker is in front and resumed after the result is
        // delivered.
        Host.main.pause();

        MakeEmoticonActivity maker = open(request.intent);
        maker.emoticonButton.performClick();
        assertTrue(maker.emoticonPopup.isShowing());
        // The popup has seven pages, and page 0 is titled with a single character.
        assertEquals(7, maker.tabs.getTabStrip().getChildCount());
        assertEquals("◕", maker.emoticonAdapter.getPageTitle(0));
        // Cell 0 of page 1 and then cell 0 of page 6 are inserted in order, which gives the text
        // checked next.
        tapCell(maker, 1, 0);
        tapCell(maker, 6, 0);
        assertEquals("ヽ\ud83d\ude00", maker.editText.getText().toString());
        maker.findViewById(R.id.activity_make_emoticon_bt_save).performClick();
        // Saving finishes the maker with RESULT_OK, shows a "Saved" toast and sets the
        // isFromMakeEmoticonActivity extra to true.
        assertTrue(maker.isFinishing());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(maker).getResultCode());
        assertTrue(shadowOf(maker).getResultIntent().getBooleanExtra("isFromMakeEmoticonActivity", false));

        // The result is delivered by hand. After resume, the new row and the maker row make a
        // count of 2, with the new row first.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(maker).getResultIntent());
        Host.main.resume();
        Host.until(() -> !EmoticonFragment.loaded && EmoticonFragment.emoticonAdapter.getCount() == 2);
        assertEquals("ヽ\ud83d\ude00", TabsTest.content((Cursor) EmoticonFragment.emoticonAdapter.getItem(0)));
    }

    @Test
    public void editFromAnOptionsDialogReturnsToTabThree() throws Exception {
        MainActivity main = Host.start();
        Host.longPress(Launch.tab1(main).emoticonList, 0);
        // Option 3 of the long-press dialog is make-your-own, and it starts the maker for a
        // result.
        Host.pick(3);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        MakeEmoticonActivity maker = open(request.intent);
        // The chosen emoticon arrives as the starting text of both the edit field and the
        // AutoTextView preview.
        assertEquals("(＾▽＾)", maker.editText.getText().toString());
        AutoTextView preview = maker.findViewById(R.id.activity_make_emoticon_tv);
        assertEquals("(＾▽＾)", preview.getText().toString());
        maker.findViewById(R.id.activity_make_emoticon_bt_save).performClick();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(maker).getResultIntent());
        // Once the result comes back, the main pager is on tab index 2.
        assertEquals(2, Host.tabs(main).viewPager.getCurrentItem());
    }

    @Test
    public void popupButtonShowsItsStateAndClosing() throws Exception {
        MakeEmoticonActivity maker = open(new Intent());
        maker.emoticonButton.performClick();
        // getCreatedFromResId shows which drawable the button displays: the focus icon while the
        // popup is open, and the plain icon after a second click closes it.
        int active = shadowOf(maker.emoticonButton.getDrawable()).getCreatedFromResId();
        assertEquals(R.drawable.btn_emoticon_focus, active);
        maker.emoticonButton.performClick();
        assertFalse(maker.emoticonPopup.isShowing());
        assertEquals(R.drawable.btn_emoticon, shadowOf(maker.emoticonButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void insertReplacesASelectionEvenBackwardsAndDeleteRemovesOne() {
        MakeEmoticonActivity maker = open(new Intent().putExtra("msg", "abcdef"));
        // setSelection(4, 1) makes a backward selection. The insert still replaces indexes 1 to 3,
        // "bcd", giving "aωef" with the cursor at 2, just after ω.
        maker.editText.setSelection(4, 1);
        maker.onEmoticonClick("ω");
        assertEquals("aωef", maker.editText.getText().toString());
        assertEquals(2, maker.editText.getSelectionStart());
        // Removes the one character before the cursor, the ω just inserted.
        maker.deleteBackward();
        assertEquals("aef", maker.editText.getText().toString());
    }

    @Test
    public void emptyTextSavesNothing() throws Exception {
        MakeEmoticonActivity maker = open(new Intent());
        // The row count is taken before saving, so the later assertion can show that no row was
        // added.
        int rows = maker.database.rawQuery("SELECT * FROM emoticon_list_diy", null).getCount();
        maker.findViewById(R.id.activity_make_emoticon_bt_save).performClick();
        assertTrue(maker.isFinishing());
        // Saving empty text finishes with RESULT_CANCELED and shows no toast.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(maker).getResultCode());
        assertEquals(rows, maker.database.rawQuery("SELECT * FROM emoticon_list_diy", null).getCount());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measuring
    public void previewShrinksTenPercentAtATimeUntilTheLinesFit() {
        MakeEmoticonActivity maker = open(new Intent());
        AutoTextView preview = maker.findViewById(R.id.activity_make_emoticon_tv);
        // full is 16sp in pixels, the starting size that the shrinking is measured against.
        float full = 16 * preview.scaledDensity;
        maker.editText.setText("(ノಠ益ಠ)ノ彡┻━┻ (ノಠ益ಠ)ノ彡┻━┻ (ノಠ益ಠ)ノ彡┻━┻ (ノಠ益ಠ)ノ彡┻━┻");
        float size = preview.getTextSize();
        assertTrue(size < full);
        // Each step multiplies the size by 0.9, so the log base 0.9 of size/full must be a whole
        // number. For example, two steps give 0.81 × full.
        double steps = Math.log(size / full) / Math.log(0.9);
        assertEquals(Math.round(steps), steps, 0.01);
        // The chosen size is the largest that fits on one line, because one step larger (size /
        // 0.9) wraps to two lines.
        assertEquals(1, preview.getLineCountForSize(size));
        assertEquals(2, preview.getLineCountForSize(size / 0.9f));
        // The edit field's text size follows the preview's.
        assertEquals(size, maker.editText.getTextSize(), 0.01f);

        // A long run of one emoticon shrinks; back to one, the preview is laid out at full size.
        maker.editText.setText("(＾▽＾)");
        int oneEmoticon = laidOutHeight(preview);
        maker.editText.setText("(＾▽＾)".repeat(13));
        laidOutHeight(preview);
        maker.editText.setText("(＾▽＾)");
        assertEquals(oneEmoticon, laidOutHeight(preview));
    }

    static int laidOutHeight(AutoTextView view) {
        // idleFor runs posted layout work and anything delayed by up to 100 ms before the height
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return view.getHeight();
    }
}
