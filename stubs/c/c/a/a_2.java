// Small replacement for the rate-prompt library, written from its callers in MainActivity, which
// counts the launches in d and shows the dialog; this class answers the dialog's buttons.
package c.c.a;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.app.AlertDialog;

public class a_2 implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    /** The context the prompt runs in. */
    public final Context b;
    /** The prompt's own preferences. */
    public final SharedPreferences d;
    /** A custom dialog builder, or null for the default dialog. */
    public AlertDialog.Builder e;
    /** Launches before prompting. */
    public long f;
    /** Days after the first launch before prompting. */
    public long g;
    /** Whether to prompt after a recorded crash. */
    public boolean h;

    public a_2(Context context) {
        b = context;
        d = context.getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE);
    }

    /** The application's name. */
    public static String a(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = d.edit();
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                b.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + b.getPackageName())));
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
        SharedPreferences.Editor editor = d.edit();
        remindLater(editor);
        editor.commit();
    }

    /** Counting starts again from this launch. */
    public void remindLater(SharedPreferences.Editor editor) {
        editor.putLong("launch_count", 0L);
        editor.putLong("date_firstlaunch", System.currentTimeMillis());
    }
}
