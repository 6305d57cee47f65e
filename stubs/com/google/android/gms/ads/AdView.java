// Stand-in for the ad network's banner view (no ad network here): an empty view that takes the
// request and the pause, resume and destroy calls and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import c.b.b.a.a.d_2;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** With no banner to show, the view takes no room. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /** Load a banner: nothing to load. */
    public void a(d_2 request) {
    }

    /** Pause. */
    public void b() {
    }

    /** Resume. */
    public void c() {
    }

    /** Destroy. */
    public void a() {
    }
}
