package kr.co.ixdario.floatingtab;

/**
 * View id given to each tab's TextView so selectTab can find it.
 */
public final class TabViewIds {
    public static final int tabTextId = 0x7f090153;
}
