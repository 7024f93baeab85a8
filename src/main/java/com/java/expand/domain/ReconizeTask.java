/*
 * Holds the state of one recognition test run: its network mode, test environment and task type,
 * the sentences to read, the ids already recognized, progress counters and a running score total.
 * The counters and score change only through setters and add or reduce. Nothing here keeps them
 * consistent with each other or with the sentence list, so callers must update them together.
 * toString reports the counters, labels and score but not the sentences, ids or stored response.
 */
package com.java.expand.domain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @ClassName ReconizeTask
 * @Discriptor 语音任务对象
 */
public class ReconizeTask {
	/**
	 * Task type values; taskType is a plain String, so nothing limits it to these.
	 */
	public static final String TASK_TYPE_EXTRA500 = "extra500";
	public static final String TASK_TYPE_APP = "app";
	//标准500条数目标准
	public static final String TASK_TYPE_TOTAL500 = "total500";
	
	private String netType;//离线/在线
	private String textEnv;//安静/噪音
	private String taskType;//首次500条/拓展500条/app测试
	private List<Sentence> sentences = new ArrayList<Sentence>();//句子组
	/**
	 * A set, so recognizing the same sentence id twice records it once.
	 */
	private Set<String> reconizedSentenceIds = new HashSet<String>();//识别过的句子
	private boolean isTotalFinished = false;
	
	private ReconizeResponse reconizeResponse;
	private int totalTimes;  //总共测量的条数  
	private int totalFinished; //已经识别的句子
	private int taskTotal; //本次任务的总句子条数
	private int taskFinished; //本次任务识别的句子条数
	private int sumScore; //所有的识别分数
		
	public String toString(){
		StringBuilder buffer = new StringBuilder();
		buffer.append("totalTimes:").append(totalTimes).append(",").
		append("totalFinished:").append(totalFinished).append(",").
		append("taskTotal:").append(taskTotal).append(",").
		append("taskFinished:").append(taskFinished).append(",").
		append("netType:").append(netType).append(",").
		append("textEnv:").append(textEnv).append(",").
		append("taskType:").append(taskType).append(",").
		append("isTotalFinished:").append(isTotalFinished).append(",").
		append("sumScore:").append(sumScore);
		return buffer.toString();
	}
	
	/**
	 * Returns the field itself, not a copy, and getReconizedSentenceIds does the same, so edits by
	 * the caller change this task.
	 */
	public List<Sentence> getSentences() {
		return sentences;
	}
	public void setSentences(List<Sentence> sentences) {
		this.sentences = sentences;
	}
	public String getNetType() {
		return netType;
	}
	public void setNetType(String netType) {
		this.netType = netType;
	}
	public String getTextEnv() {
		return textEnv;
	}
	public void setTextEnv(String textEnv) {
		this.textEnv = textEnv;
	}
	public String getTaskType() {
		return taskType;
	}
	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}
	
	
	public Set<String> getReconizedSentenceIds() {
		return reconizedSentenceIds;
	}
	public void setReconizedSentenceIds(Set<String> reconizedSentenceIds) {
		this.reconizedSentenceIds = reconizedSentenceIds;
	}

	public int getTotalTimes() {
		return totalTimes;
	}

	public void setTotalTimes(int totalTimes) {
		this.totalTimes = totalTimes;
	}

	public int getTotalFinished() {
		return totalFinished;
	}

	public void setTotalFinished(int totalFinished) {
		this.totalFinished = totalFinished;
	}

	public int getTaskTotal() {
		return taskTotal;
	}

	public void setTaskTotal(int taskTotal) {
		this.taskTotal = taskTotal;
	}

	public int getTaskFinished() {
		return taskFinished;
	}

	public void setTaskFinished(int taskFinished) {
		this.taskFinished = taskFinished;
	}

	public boolean isTotalFinished() {
		return isTotalFinished;
	}

	/**
	 * Overloads the int setter above: a boolean argument sets the finished flag, while an int sets
	 * the finished count.
	 */
	public void setTotalFinished(boolean isTotalFinished) {
		this.isTotalFinished = isTotalFinished;
	}

	public int getSumScore() {
		return sumScore;
	}
		
	public void setSumScore(int score) {
		this.sumScore = score;
	}
	
	/**
	 * Adds to the score total with no bounds; reduce subtracts, so add(80) then reduce(80)
	 * restores the previous sum. An int overflow wraps.
	 */
	public void add(int score) {
		this.sumScore += score;
	}

	public void reduce(int score) {
		this.sumScore -= score;
	}
	
	public ReconizeResponse getReconizeResponse() {
		return reconizeResponse;
	}

	public void setReconizeResponse(ReconizeResponse reconizeResponse) {
		this.reconizeResponse = reconizeResponse;
	}
	
}
