package igs;

/**
 * 表示一个可行的走法
 */
class OneStep {
	/**
	 * 走法对局面的评估
	 */
	int value;

	/**
	 * 走法所在的列
	 */
	int x;
	/**
	 * 走法所在的行
	 */
	int y;
}
