package kr.co.ixdario.floatingtab;

/**
 * Attribute id array that FloatingTab passes to obtainStyledAttributes.
 */
public final class TabAttributes {
    public static final int[] tabAttributeIds = new int[]{0x7f040199};
}
