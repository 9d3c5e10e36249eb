/*
 * Pairs a pattern string with the integer score it carries.
 */
package igs;

/**
 * 分析用到的模式
 */
public class Pattern {

	/**
	 * 模式名
	 */
	String pattern;
	/**
	 * 模式的分值
	 */
	int value;

	public Pattern( String pattern,int value) {
		this.pattern = pattern;
		this.value = value;
	}

}
