package kr.co.ixdario.lineagem;

/**
 * Attribute ids passed to obtainStyledAttributes in the AlarmItemView constructor: alarmIcon,
 * then alarmTitle. Any index past 1 throws.
 */
public final class AlarmItemAttributes {
    public static final int[] alarmItemAttributeIds = new int[]{0x7f0401b9, 0x7f0401bc};
}
