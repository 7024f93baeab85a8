/*
 * Holds a keyword with its separator and the id of the sentence it belongs to. The two-argument
 * constructor leaves sentenceId null, so it is set afterwards, and toString joins the three values
 * with commas, printing null for any unset one.
 */
package com.java.expand.domain;

/**
 * @description 关键词信息
 */
public class KeyWord {
	private String word;
	private String separator;
	private String sentenceId;
	
	public KeyWord(){
		
	}
	
	public KeyWord(String word, String separator){
		this.word = word;
		this.separator = separator;
	}
	
	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public String getSentenceId() {
		return sentenceId;
	}

	public void setSentenceId(String sentenceId) {
		this.sentenceId = sentenceId;
	}

	public String toString() {
		return new StringBuilder().append(sentenceId).append(",").append(word).append(",").append(separator).toString();
	}
	
	
}
