package kr.co.ixdario.lineagem;

/**
 * Resource id array with two entries. Any index past 1 throws.
 */
public final class BossNotificationIcons {
    public static final int[] iconIds = new int[]{0x7f0401b9, 0x7f0401bc};
}
