package cn.nornetro.upload.util;

/**
 * One entry of a search result list: the name found and its distance.
 */
public class CloundResult {

	public int distance;
	public String text;

	public CloundResult(int distance, String text) {
		this.distance = distance;
		this.text = text;
	}
}
