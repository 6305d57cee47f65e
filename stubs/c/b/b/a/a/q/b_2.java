// Stand-in for the ad network's initialization status (no ad network here).
package c.b.b.a.a.q;

public class b_2 {
}
