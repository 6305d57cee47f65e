/*
 * When the emoticon popup closes, hides the activity's footer layout and marks its emoticon button
 * inactive.
 */
package app.emoticon;

import android.view.View;
import android.widget.PopupWindow;

import gjn.jacob.textemoticons.MakeEmoticonActivity;

public class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final MakeEmoticonActivity activity;
    public PopupDismissListener(MakeEmoticonActivity context) {
        activity = context;
    }
    @Override
    public void onDismiss() {
        activity.footerLayout.setVisibility(View.GONE);
        activity.setEmoticonButtonActive(false);
    }
}
