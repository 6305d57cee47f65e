// Small replacement for the rate-prompt library, written from its callers in MainActivity, which
// counts the launches in preferences and shows the dialog; this class answers the dialog's buttons.
package com.tjeannin.apprate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.app.AlertDialog;

public class AppRate implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    /** The context the prompt runs in. */
    public final Context context;
    /** The prompt's own preferences. */
    public final SharedPreferences preferences;
    /** A custom dialog builder, or null for the default dialog. */
    public AlertDialog.Builder dialogBuilder;
    /** Launches before prompting. */
    public long minLaunchesUntilPrompt;
    /** Days after the first launch before prompting. */
    public long minDaysUntilPrompt;
    /** Whether to prompt after a recorded crash. */
    public boolean showIfAppHasCrashed;

    public AppRate(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE);
    }

    /** The application's name. */
    public static String getApplicationName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = preferences.edit();
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                editor.putBoolean("dont_show_again", true);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                editor.putBoolean("dont_show_again", true);
                break;
            default:
                remindLater(editor);
                break;
        }
        editor.commit();
        dialog.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        SharedPreferences.Editor editor = preferences.edit();
        remindLater(editor);
        editor.commit();
    }

    /** Counting starts again from this launch. */
    public void remindLater(SharedPreferences.Editor editor) {
        editor.putLong("launch_count", 0L);
        editor.putLong("date_firstlaunch", System.currentTimeMillis());
    }
}
