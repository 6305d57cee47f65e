// Stand-in for the ad network's SDK entry point (no ad network here): initialization does nothing.
package c.b.b.a.f.a;

import android.content.Context;

import c.b.b.a.a.q.c_2;

public class y32 {
    private static final y32 INSTANCE = new y32();

    public static y32 a() {
        return INSTANCE;
    }

    /** Initialize with a context, an app id and a completion listener. */
    public void a(Context context, String appId, c_2 listener) {
    }
}
