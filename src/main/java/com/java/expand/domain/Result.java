/*
 * Holds the intent fields of a recognition result: focus, operation and object.
 * ReconizeResponse.fromJSON2Response fills them reflectively by field name, so renaming a field
 * changes which JSON key it reads, and toString prints opration under the label operation.
 */
package com.java.expand.domain;

/**
 * @ClassName Result
 * @Discriptor 识别意图
 */
public class Result {
	private String focus;
	private Object opration;
	private String object;
	public String getFocus() {
		return focus;
	}
	public void setFocus(String focus) {
		this.focus = focus;
	}
	public String toString() {
		return new StringBuilder().append("focus:").append(focus).append(",")
								  .append("operation:").append(opration).append(",")
								  .append("object:").append(object).toString();
	}
	public String getObject() {
		return object;
	}
	public void setObject(String object) {
		this.object = object;
	}
	public Object getOpration() {
		return opration;
	}
	public void setOpration(Object opration) {
		this.opration = opration;
	}
}
