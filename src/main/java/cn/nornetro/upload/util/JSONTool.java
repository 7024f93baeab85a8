/*
 * Static helpers for JSON text and streams that share no state. They build a small JSON object of
 * phone numbers by string concatenation, read a stream into one string, overwrite a file with
 * text, and parse a JSON array into CloundResult objects.
 */
package cn.nornetro.upload.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONTool {

	/**
	 * 格式化json数据输出
	 * @param phones 好友数据
	 * @return 好友数据json
	 */
	public static String getFriendsList(String[] phones) {
		// Stays null and is returned only when the catch below runs.
		String friends_json = null;
		try {
			StringBuffer js = new StringBuffer();
			js.append("{\"add\":[");

			// For {"1","2"} this builds {"add":["1","2", and the substring step below removes the
			// last comma, giving {"add":["1","2"]}. An empty array skips that step and gives
			// {"add":[]}.
			for (String p : phones) {
				js.append("\"" + p + "\",");
			}
			String fri = js.toString();
			// 去掉最后一个逗号
			if (phones.length > 0) {
				fri = fri.substring(0, fri.length() - 1);
			}
			fri += "]}";
			return fri;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return friends_json;
	}

	/**
	 * 将inputstream变成String
	 * @throws java.io.IOException
	 */
	public static String inputStreamTOString(InputStream is) throws IOException {
		// Uses the platform default charset. readLine drops line terminators, so lines are joined
		// with no separator, and the finally block closes the reader and its stream even when
		// reading fails.
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuffer buffer = new StringBuffer();
		String line = "";
		try {
			while ((line = in.readLine()) != null) {
				buffer.append(line);
			}
		} finally {
			in.close();
		}
		return buffer.toString();
	}

	/**
	 * 写入文件
	 * @param sFileName
	 * @param json
	 * @throws java.io.IOException
	 */
	public static void storeFile(File sFileName, String json)
			throws IOException {
		FileWriter writer = null;
		try {
			// 打开一个写文件器，构造函数中的第二个参数true表示以追加形式写文件
			writer = new FileWriter(sFileName, false);
			writer.write(json);
		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown after logging so the caller still sees the failure.
			throw e;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * 处理返回json
	 * @param jsonResult
	 */
	public static List<CloundResult> processJsonResult(String jsonResult) {
		List<CloundResult> rst = new ArrayList<CloundResult>();
		try {
			// Each element must carry an int "distance" and a string "name". Non-array input or a
			// missing key makes the whole call return null, not a partial list. An empty array
			// gives an empty list.
			JSONArray jsonArray = new JSONArray(jsonResult);
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				int distance = jsonObject.getInt("distance");
				String text = jsonObject.getString("name");
				CloundResult clurst = new CloundResult(distance, text);
				rst.add(clurst);
			}
			return rst;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
