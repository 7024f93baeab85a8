/*
 * Data holder for one recognition record (user, session, time points, pac info items, results,
 * score), which toJSONString flattens into a single JSON object string. The time-point fields and
 * the two lists are public as well as exposed through getters and setters.
 */
package cn.nornetro.upload;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

public class Reconize {
	
	private String userId;
	private String netType;
	private String testEnv;
	/**
	 * The setters can replace either list with null; toJSONString checks for null before using
	 * them.
	 */
	public   List<ReconizeItem> pacInfoItems =new ArrayList<ReconizeItem>();
	public	 ReconizeItem recordtime;
	public	 ReconizeItem sptime;
	public	 ReconizeItem eptime;
	private String sessionId;
	private String taskType;
	private String sentenceId;
	public	 ReconizeItem pklastresptime;
	public List<ReconizeResultItem> results = new ArrayList<ReconizeResultItem>();
	private String score;
	private String recotime;
	/**
	 * Writes the scalar fields first, then "pkpacinfo" and "pkpacresult" arrays only when their
	 * lists are non-empty, so an empty list leaves the key out rather than writing []. On
	 * Android's org.json, a ReconizeItem passed to value is written as a quoted string of its
	 * toString. For example, name "a", timePoint 5 and info "b" give
	 * "{name:a,timePoint:5,info:b}". A null field is written as JSON null.
	 */
	public String toJSONString() throws JSONException {
		JSONStringer reconize =null;
		try{
			reconize =new JSONStringer();
			reconize.object();
			reconize.key(Constants.USER_ID).value(userId);
			reconize.key(Constants.RECORD_TIME).value(recordtime);
			reconize.key(Constants.SPTIME).value(sptime);
			reconize.key(Constants.EPTIME).value(eptime);
			reconize.key(Constants.PK_LAST_RESP_TIME).value(pklastresptime);
			reconize.key("sessionId").value(sessionId);
			reconize.key("netType").value(netType);
			reconize.key("testEnv").value(testEnv);
			reconize.key("taskType").value(taskType);
			reconize.key("sentenceId").value(sentenceId);
			reconize.key("score").value(score);
			reconize.key("recotime").value(recotime);
			
			if (pacInfoItems != null && pacInfoItems.size() > 0) {
				reconize.key("pkpacinfo");
				reconize.array();
				for(ReconizeItem item: pacInfoItems){
					reconize.value(item);
				}
				reconize.endArray();
			}
			if (results != null && results.size() > 0) {
				reconize.key("pkpacresult");
				reconize.array();
				for(ReconizeResultItem item: results){
					reconize.value(item);
				}
				reconize.endArray();
			}
			reconize.endObject();
			return reconize.toString();
		}catch(JSONException e){
			e.printStackTrace();
			return reconize.toString();
		}
		
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getNetType() {
		return netType;
	}
	public void setNetType(String netType) {
		this.netType = netType;
	}
	public String getTestEnv() {
		return testEnv;
	}
	public void setTestEnv(String testEnv) {
		this.testEnv = testEnv;
	}
	public List<ReconizeItem> getPacInfoItems() {
		return pacInfoItems;
	}
	public void setPacInfoItems(List<ReconizeItem> pacInfoItems) {
		this.pacInfoItems = pacInfoItems;
	}
	public ReconizeItem getRecordtime() {
		return recordtime;
	}
	public void setRecordtime(ReconizeItem recordtime) {
		this.recordtime = recordtime;
	}
	public ReconizeItem getSptime() {
		return sptime;
	}
	public void setSptime(ReconizeItem sptime) {
		this.sptime = sptime;
	}
	public ReconizeItem getEptime() {
		return eptime;
	}
	public void setEptime(ReconizeItem eptime) {
		this.eptime = eptime;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getTaskType() {
		return taskType;
	}
	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}
	public String getSentenceId() {
		return sentenceId;
	}
	public void setSentenceId(String sentenceId) {
		this.sentenceId = sentenceId;
	}
	public ReconizeItem getPklastresptime() {
		return pklastresptime;
	}
	public void setPklastresptime(ReconizeItem pklastresptime) {
		this.pklastresptime = pklastresptime;
	}
	public List<ReconizeResultItem> getResults() {
		return results;
	}
	public void setResults(List<ReconizeResultItem> results) {
		this.results = results;
	}
	public String getScore() {
		return score;
	}
	public void setScore(String score) {
		this.score = score;
	}
	public String getRecotime() {
		return recotime;
	}
	public void setRecotime(String recotime) {
		this.recotime = recotime;
	}
	
	
	
	
	

}
