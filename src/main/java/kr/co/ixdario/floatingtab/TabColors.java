package kr.co.ixdario.floatingtab;

/**
 * Color resource ids that FloatingTab resolves for selected and unselected tab backgrounds and
 * text.
 */
public final class TabColors {
    public static final int colorSelectedBg = 0x7f060072;
    public static final int colorSelectedText = 0x7f060074;
    public static final int colorUnselectedBg = 0x7f060071;
    public static final int colorUnselectedText = 0x7f060073;
}
