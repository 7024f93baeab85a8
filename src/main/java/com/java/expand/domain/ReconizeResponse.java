/*
 * Carries one speech recognition result together with the test sentence, user and network details
 * it was gathered with, and converts it to and from JSON. fromJson2Response and convert2Json go
 * through Gson, so JSON keys must match the field names. fromJSON2Response instead copies values
 * from an org.json object field by field through reflection. toString returns the same JSON text
 * as convert2Json.
 */
package com.java.expand.domain;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

/**
 * @ClassName ReconizeResponse
 * @Discriptor 语音识别响应对象
 */
public class ReconizeResponse {
	/**
	 * Not final, but static, so the reflective copy in fromJSON2Response skips it.
	 */
	private static String TAG = ReconizeResponse.class.getSimpleName();
	
	private String rawText;//识别结果
	private int confidence; 
	private long ixid; //识别服务返回的唯一id
	private String sentenceText;//测试的句子文本
	private String userId;//用户id
	private long uid;
	private String sentenceId;  // 测试句子对应的id
	private long time;
	private String orignJson;  // 识别响应的json串
	private String netType; //网络类型
	private String domain; //领域类型
	
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public String getRawText() {
		return rawText;
	}
	public void setRawText(String rawText) {
		this.rawText = rawText;
	}
		
	/**
	 * Parses with a default Gson instance; any parse or mapping failure is logged and null is
	 * returned, so callers must check for null.
	 */
	public static ReconizeResponse fromJson2Response(String responseJson){
		ReconizeResponse response = null;
		try {
			GsonBuilder gb = new GsonBuilder();
			Gson gson = gb.create();
			response = gson.fromJson(responseJson, ReconizeResponse.class);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return response;
	}
	/**
	 * Gson writes every instance field and by default leaves out static ones such as TAG.
	 */
	public String convert2Json(){
		GsonBuilder gb = new GsonBuilder();
		Gson gson = gb.create();
		return gson.toJson(this);
	}
	@Override
	public String toString() {
		return convert2Json();
	}
	/**
	 * 通过反射将json的各字段写入新对象
	 * @param responseJson
	 * @return
	 */
	public static ReconizeResponse fromJSON2Response(JSONObject responseJson){
		Class classResponse = ReconizeResponse.class;
		String fieldName = null;
		ReconizeResponse response = null;
		// If reflective construction fails, response stays null; each later field.set then throws
		// on the null target and is logged, and null is returned.
		try {
			response = (ReconizeResponse)classResponse.newInstance();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		}
		Field[] fields = classResponse.getDeclaredFields();
		if(fields != null && (fields.length > 0)){
			for(Field field : fields){
				if(Modifier.isStatic(field.getModifiers())) continue;
				try {
					fieldName = field.getName();//获取字段名称
					field.setAccessible(true);
					// A field named result is built as a nested Result: its object field takes the
					// name value of the nested JSON object, and every other Result field takes
					// optString, which gives an empty string for a missing key. With no result
					// object in the JSON, the field is set to null.
					if("result".equals(fieldName)){
						Result resultObj = null;
						JSONObject jsonObjResult = responseJson.optJSONObject(fieldName);
						if(jsonObjResult != null){
							Class classResult = Result.class;
							Field[] rfields = classResult.getDeclaredFields();
							if(rfields != null && (rfields.length > 0)){
								resultObj = (Result)classResult.newInstance();
								for(Field rfield : rfields){
									String rfieldName = rfield.getName();
									rfield.setAccessible(true);
									if("object".equals(rfieldName)){
										JSONObject jsonObject = jsonObjResult.optJSONObject(rfieldName);
										rfield.set(resultObj, jsonObject.opt("name"));
									}else{
										rfield.set(resultObj, jsonObjResult.optString(rfieldName));
									}
								}
							}
						}
						field.set(response, resultObj);
					}else{
						// Other fields take the raw opt value, which is null for a missing key;
						// setting null or a mismatched type into a primitive field such as
						// confidence throws, and the catch logs it, keeps the default and moves on
						// to the next field.
						field.set(response, responseJson.opt(fieldName));
					}
				} catch (Exception e) {
					Log.e(TAG, new StringBuilder("fieldName:").append(fieldName).append(",").append(e.getMessage()).toString());
				}
			}
		}
		return response;
	}
	
	public int getConfidence() {
		return confidence;
	}
	public void setConfidence(int confidence) {
		this.confidence = confidence;
	}
	public long getIxid() {
		return ixid;
	}
	public void setIxid(long ixid) {
		this.ixid = ixid;
	}
	public String getSentenceText() {
		return sentenceText;
	}
	public void setSentenceText(String sentenceText) {
		this.sentenceText = sentenceText;
	}
	public String getOrignJson() {
		return orignJson;
	}
	public void setOrignJson(String orignJson) {
		this.orignJson = orignJson;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public long getUid() {
		return uid;
	}
	public void setUid(long uid) {
		this.uid = uid;
	}
	public String getSentenceId() {
		return sentenceId;
	}
	public void setSentenceId(String sentenceId) {
		this.sentenceId = sentenceId;
	}
	public String getNetType() {
		return netType;
	}
	public void setNetType(String netType) {
		this.netType = netType;
	}
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	
}
