/*
 * A named time point with an info string. toJsonObject turns it into a JSONObject with keys name,
 * timePoint and info, and toString gives the unquoted form that Reconize embeds when it
 * serializes.
 */
package cn.nornetro.upload;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ReconizeItem {
	
	public String	name;
	public long	timePoint;
	public String	info;

	public ReconizeItem() {
		super();
	}

	public ReconizeItem(String name, long timePoint, String info) {
		super();
		this.name = name;
		this.timePoint = timePoint;
		this.info = info;
	}

	/**
	 * Builds the text with a stringer and then parses it back, so a null name or info comes out as
	 * JSONObject.NULL.
	 */
	public JSONObject toJsonObject() throws JSONException {
		JSONStringer stringer = new JSONStringer();
		stringer.object();
		stringer.key("name")
			.value(name)
			.key("timePoint")
			.value(timePoint)
			.key("info")
			.value(info);
		stringer.endObject();

		return new JSONObject(stringer.toString());
	}

	@Override
	public String toString() {
		// Example: name "a", timePoint 5, info "b" gives {name:a,timePoint:5,info:b}, with no
		// quotes, so it is not valid JSON.
		return "{name:" + name + ",timePoint:" + timePoint + ",info:" + info + "}";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTimePoint() {
		return timePoint;
	}

	public void setTimePoint(long timePoint) {
		this.timePoint = timePoint;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
	
	

}
