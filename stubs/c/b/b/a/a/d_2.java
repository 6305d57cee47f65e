// Stand-in for the ad network's ad request (no ad network here): built by a_2, it carries nothing.
package c.b.b.a.a;

public class d_2 {
    /** The request as the loader takes it. */
    public final d_2 a = this;

    /** Request builder. */
    public static class a_2 {
        /** Build. */
        public d_2 a() {
            return new d_2();
        }
    }
}
