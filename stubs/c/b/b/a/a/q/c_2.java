// Stand-in for the ad network's initialization listener (no ad network here).
package c.b.b.a.a.q;

public interface c_2 {
    /** Initialization is complete. */
    void a(b_2 status);
}
