package com.java.expand.domain;

/**
 * 测试句子, parsed by Gson from the collection server's JSON (sentenceId, finalText, category).
 */
public class Sentence {

	private String sentenceId;
	private String finalText; // 句子文本
	private String category; // 领域

	public String getSentenceId() {
		return sentenceId;
	}

	public String getFinalText() {
		return finalText;
	}

	public String getCategory() {
		return category;
	}

	@Override
	public String toString() {
		return "sentenceId:" + sentenceId + ",finalText:" + finalText + ",category:" + category;
	}
}
