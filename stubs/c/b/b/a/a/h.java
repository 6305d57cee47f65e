// Stand-in for the ad network's interstitial ad (no ad network here): a load never gets an ad, so
// it reports a failure to the listener once the calling code has returned; nothing is ever shown.
package c.b.b.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class h {
    /** No fill: the network had no ad to give. */
    private static final int ERROR_CODE_NO_FILL = 3;

    public final Loader a = new Loader();
    public b_2 listener;

    public h(Context context) {
    }

    /** Set the ad unit id. */
    public void a(String adUnitId) {
    }

    /** Set the listener. */
    public void a(b_2 listener) {
        this.listener = listener;
    }

    public class Loader {
        /** Load: the failure is posted, so a listener set after this call still hears it. */
        public void a(d_2 request) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.a(ERROR_CODE_NO_FILL);
                    }
                }
            });
        }

        /** Is an ad loaded: never. */
        public boolean b() {
            return false;
        }

        /** Show: there is nothing to show. */
        public void c() {
        }
    }
}
