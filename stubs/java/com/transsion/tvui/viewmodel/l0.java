/* Stand-in for the host's genre slot: id a and name b. */
package com.transsion.tvui.viewmodel;

public class l0 {
    public final int a;
    public final String b;

    public l0(int a, String b) { this.a = a; this.b = b; }

    @Override public String toString() { return a + " " + b; }
}
