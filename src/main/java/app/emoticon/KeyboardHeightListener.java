/*
 * Estimates the soft keyboard height on every global layout pass and passes it on to
 * MakeEmoticonActivity. The height is the root view's height minus the bottom of the visible
 * frame, less the navigation bar height when there is one; e.g. 1920 − 1100 − 126 = 694 px. A drop
 * of more than 50 px since the previous pass dismisses emoticonPopup. Heights above 100 px turn on
 * emoticonsInFooter and are handed to setKeyboardHeight.
 */
package app.emoticon;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import gjn.jacob.textemoticons.MakeEmoticonActivity;

public class KeyboardHeightListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MakeEmoticonActivity activity;
    public final View rootView;
    public KeyboardHeightListener(MakeEmoticonActivity context, View view) {
        activity = context;
        rootView = view;
    }
    @Override
    public void onGlobalLayout() {
        int keyboardHeight;
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        keyboardHeight = rootView.getRootView().getHeight() - r.bottom;

        // Subtract the navigation bar height if the device has one
        int hasNavigationBarY = activity.getNavigationBarSize(activity.getApplicationContext()).y;
        Log.d("MYDBG", "hasNavigationBar: " + hasNavigationBarY);
        if (hasNavigationBarY > 0) {
            Resources resources = activity.getApplicationContext().getResources();
            // The system dimension is looked up by name; if it is not found the id is 0 and
            // nothing is subtracted.
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            int navigationBarHeight = 0;
            if (resourceId > 0) {
                navigationBarHeight = resources.getDimensionPixelSize(resourceId);
            }
            keyboardHeight -= navigationBarHeight;
        }
        // Dismiss the popup when the keyboard height dropped by more than 50 pixels
        if (activity.selectedIndex - keyboardHeight > 50) {
            activity.emoticonPopup.dismiss();
        }
        activity.selectedIndex = keyboardHeight;
        // Heights of 100 px or less are treated as no keyboard.
        if (keyboardHeight > 100) {
            activity.emoticonsInFooter = true;
            activity.setKeyboardHeight(keyboardHeight);
        } else {
            activity.emoticonsInFooter = false;
        }
    }
}
