/*
 * Holds one share destination: the component to target plus the label and icon used for its list
 * row; the label is stored with a leading space, and toString returns it for the row text.
 */
package app.emoticon;

import android.graphics.drawable.Drawable;

public class ShareTarget {
    public final String label;
    public final String packageName;
    public final String activityName;
    public final Drawable icon;
    public ShareTarget(String label, String packageName, String activityName, Drawable icon) {
        this.label = " " + label;
        this.packageName = packageName;
        this.activityName = activityName;
        this.icon = icon;
    }
    @Override
    public String toString() {
        return label;
    }
}
