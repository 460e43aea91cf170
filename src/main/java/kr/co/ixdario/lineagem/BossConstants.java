package kr.co.ixdario.lineagem;

/**
 * String forms of the numbers notifyBoss uses as preference keys when bossDay is 1.
 */
public interface BossConstants {
     String key13 = Integer.toString(13);
     String key17 = Integer.toString(17);
     String key21 = Integer.toString(21);
     String key25 = Integer.toString(25);
     String key5 = Integer.toString(5);
     String key9 = Integer.toString(9);
}
