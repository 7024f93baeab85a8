package cn.nornetro.upload;

/**
 * One recognition result text with its score.
 */
public class ReconizeResultItem {

	public String text;
	public int score;

	/**
	 * Written like ReconizeItem, with unquoted names, e.g. {text:你好,score:80}.
	 */
	@Override
	public String toString() {
		return "{text:" + text + ",score:" + score + "}";
	}
}
