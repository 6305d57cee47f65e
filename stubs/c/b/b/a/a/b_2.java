// Stand-in for the ad network's ad listener (no ad network here).
package c.b.b.a.a;

public abstract class b_2 {
    /** The ad has loaded. */
    public void d() {
    }

    /** The ad failed to load, with an error code. */
    public void a(int errorCode) {
    }
}
