/*
 * Wraps share targets in a ListAdapter for the chooser dialogs. Each row takes its text from
 * ShareTarget.toString through ArrayAdapter. Its icon is drawn into a bitmap at its intrinsic
 * size, scaled to a 35 dp square and set as the left compound drawable with 5 dp padding.
 */
package app.emoticon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import gjn.jacob.textemoticons.MyApplication;

import java.util.ArrayList;

public class ShareTargetAdapter {
    /**
     * Read from the application context when the adapter object is created and used for the icon
     * size.
     */
    public final float density = MyApplication.context.getResources().getDisplayMetrics().density;
    public ListAdapter adapter;
    public ShareTargetAdapter(final Context context, final ArrayList<ShareTarget> shareTargets) {
        adapter = new ArrayAdapter<ShareTarget>(context, android.R.layout.simple_list_item_1, android.R.id.text1, shareTargets) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                Drawable drawable = shareTargets.get(position).icon;
                Bitmap bitmap = Bitmap.createBitmap(
                        drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The bounds are the bitmap's full size, so the whole drawable is rendered at its
                // intrinsic dimensions before scaling.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                // The cast truncates; e.g. density 2.625 gives 35 × 2.625 = 91.875, so the icon
                // becomes 91 px square.
                bitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        (int) (35 * density),
                        (int) (35 * density),
                        false);
                textView.setCompoundDrawablesWithIntrinsicBounds(
                        new BitmapDrawable(context.getResources(), bitmap),
                        null,
                        null,
                        null);
                // Adding 0.5 before the cast rounds to the nearest pixel; e.g. density 2.625 gives
                // 13.125 + 0.5 = 13.625, which becomes 13 px.
                int drawablePadding = (int) (5 * context.getResources().getDisplayMetrics().density + 0.5f);
                textView.setCompoundDrawablePadding(drawablePadding);
                return view;
            }
        };
    }
}
