package androidx.lifecycle.v;

/**
 * Holds one compile-time constant; Java inlines it, so users need recompiling if it changes.
 */
public final class a_2 {
    public static final int a = 2131230890;
}
