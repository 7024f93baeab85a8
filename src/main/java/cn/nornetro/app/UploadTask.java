/*
 * Collects the timing events of a speech-recognition session into one shared static record and
 * posts records to a server as JSON. Callers feed events through accept: a record-source flag 1
 * starts a new record, and later events fill in the start and end points and the send and response
 * times of each packet. upLoadReconize copies sentence and environment fields from the task into
 * that record and posts it, and upLoadUser posts a user serialized with Gson. Both go through
 * doUpload, which runs the POST on an AsyncTask and shows a progress dialog while it runs. reset
 * clears the shared record.
 */
package cn.nornetro.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import cn.nornetro.upload.Constants;
import cn.nornetro.upload.Reconize;
import cn.nornetro.upload.ReconizeItem;
import cn.nornetro.upload.util.AndroidUtil;
import cn.nornetro.upload.util.NetworkClient;

import com.java.expand.domain.ReconizeTask;
import com.java.expand.domain.Sentence;
import com.lenovo.upload.domain.UserInfo;
import com.lenovo.upload.domain.UserInfoSer;
import com.lenovo.upload.domain.UserUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONException;

import set.AppConfig;

public class UploadTask {
	
	private static String TAG = "UploadTask";
	private Handler mHandler;
	
	/**
	 * Static and overwritten by every constructor and by accept, so the dialog and toasts use
	 * whichever context was set last.
	 */
	private static Context mContext;

	/**
	 * Shared by all calls: accept creates it on a record-source flag 1, fills it afterwards, and
	 * reset sets it back to null.
	 */
	public static Reconize reconize;

	public UploadTask(Handler handler, Context context) {
		super();
		mHandler = handler;
		mContext = context;
	}

	/**
	 * 识别测试任务，用于上传识别测试结果
	 * 
	 * @param handler
	 * @param task
	 *            已完测试任务
	 * @param config
	 *            任务配置信息
	 * @return
	 */
	public static boolean upLoadReconize(Context context, Handler handler,
			ReconizeTask task, AppConfig config) {
		boolean res = false;
		try {
			// 创建map集合
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("method", "add");

			if (reconize != null) {
				// The last finished sentence is used: with 3 finished, index 2 is read.
				int finishedCount = task.getTaskFinished();
				Sentence sen = task.getSentences().get(finishedCount -1);
				reconize.setSentenceId(sen.getSentenceId()); // 当前语句id
				reconize.setNetType(task.getNetType()); // 网络状况
				reconize.setTestEnv(task.getTextEnv()); // 测试环境
				reconize.setTaskType(task.getTaskType()); // 测试类型

				Log.i("reconize",
						"sentenceId:" + sen.getSentenceId() + ",text:"
								+ sen.getFinalText() + "=====>"
								+ reconize.getPklastresptime());

				UploadTask uploadtask = new UploadTask(handler, context);
				// The URL comes from replacing "$" in the template with the configured upload IP,
				// and the only header sent is method=add.
				uploadtask.doUpload(
						NetworkClient.ServerInterfaceURL.ASR_SERVER_URL_RECONIZE
								.replace("$", config.getUploadIP()), headers,
						reconize.toJSONString());
				// True means only that the upload was started. The server's answer is handled
				// later in onPostExecute.
				res = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("uploadtag", e.getMessage());
		}
		return res;

	}

	public static void upLoadUser(Context context, Handler handler,
			UserInfo user, AppConfig config) {
		try {
			// 创建map集合
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("method", "add");

			GsonBuilder gsonb = new GsonBuilder();
			Gson gson = gsonb.create();
			// Gson serializes the user's fields by reflection, so the posted JSON follows the
			// fields of UserInfo.
			String userJson = gson.toJson(user);

			String url = NetworkClient.ServerInterfaceURL.ASR_SERVER_URL_USER
					.replace("$", config.getUploadIP());
			Log.i(TAG, "readdy to upload userinfo,url:" + url + ",headers:"
					+ headers + ",user:" + userJson);
			UploadTask uploadtask = new UploadTask(handler, context);
			uploadtask.doUpload(url, headers, userJson);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "error happened" + e.getMessage());
		}

	}

	public static void getRandomText(Context context, Handler handler,
			UserInfoSer user) {
		try {
			Map<String, String> headers = new HashMap<String, String>();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("uploadtag", e.getMessage());
		}

	}

	/**
	 * 异步上传数据
	 * 
	 * @param params
	 *            依次为 url、头信息、json 数据
	 */
	public void doUpload(Object... params) {
		// A new task is made on each call because an AsyncTask instance can be executed only once.
		// The params must be in the order url, headers, body, since doInBackground casts them by
		// position.
		MyNetTask task = new MyNetTask();
		task.execute(params);
	}

	/**
	 * 使用异步数据提交结果
	 */
	class MyNetTask extends AsyncTask<Object, Void, HttpResponse> {

		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
		 */
		ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(mContext, "用户注册", "正在保存用户信息");
			super.onPreExecute();
		}

		@Override
		protected HttpResponse doInBackground(Object... params) {
			// Stays null if sendRequest throws, and onPostExecute treats null as a network
			// failure.
			HttpResponse response = null;
			String url = (String) params[0];
			Map<String, String> headers = (Map<String, String>) params[1];
			String body = (String) params[2];

			try {
				response = NetworkClient.sendRequest(url, headers,
						body, NetworkClient.HTTP_REQUEST_METHOD_POST);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("uploadtag", "upload failed!：" + e.getMessage());
			}

			return response;
		}

		@Override
		protected void onPostExecute(HttpResponse result) {
			dialog.dismiss();
			if (result != null) {
				int res = result.getStatusLine().getStatusCode();
				// Only 200 counts as success. Any other code, even 201, shows the failure toast.
				if (res == 200) {
					Toast.makeText(mContext, "保存用户信息成功", Toast.LENGTH_SHORT).show();
					// The empty message 12 goes to the handler passed to the constructor, and only
					// on success.
					mHandler.sendEmptyMessage(12);
				} else {
					Toast.makeText(mContext, "保存用户信息失败,请检查网络", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mContext, "保存用户信息失败,请检查网络", Toast.LENGTH_SHORT).show();
				Log.e(TAG, "HttpResponse为null！");
			}
		}

	}

	/**
	 * 语音识别数据
	 * 
	 * @param sourFlag
	 * @param infoflag
	 * @param timePoint
	 * @param info
	 * @param pacIndex
	 * @param context
	 * @param sessionId
	 * @param score
	 */
	public static boolean accept(int sourFlag, int infoflag, long timePoint,
			String info, int pacIndex, Context context, long sessionId,
			int score) {
		// Holds the event recorded by this call. It stays null for any flag that no case handles.
		ReconizeItem item = null;
		mContext = context;

		switch (sourFlag) {
		case Constants.INFO_SOURCE_RECORD:
			switch (infoflag) {
			case 1:
				// Starting a record replaces any earlier one, so timings collected before are
				// dropped.
				reconize = new Reconize();

				if (mContext != null) {
					String userId = UserUtil.getInstance(mContext)
							.getUserId(); // user id
					// An empty user id falls back to the device id.
					if ("".equals(userId)) {
						userId = AndroidUtil.getInstance(mContext).getDeviceId(); // 获取设备id
					}
					reconize.setUserId(userId);
				}

				// Post-source events add packet timings to this list, so they rely on a record
				// started here.
				reconize.pacInfoItems = new ArrayList<ReconizeItem>();
				item = reconize.recordtime = new ReconizeItem(
						"recordtime", timePoint, info);
				break;
			case 2:
				// A record-source flag 1 must have come first, because the shared record is
				// written to here.
				item = reconize.sptime = new ReconizeItem(
						"sptime", timePoint, info);
				break;
			case 3:
				item = reconize.eptime = new ReconizeItem(
						"eptime", timePoint, info);
				break;
			default:
				break;
			}

			break;
		case Constants.INFO_SOURCE_POST:

			if (reconize == null) {
				return false;
			}
			// The session id is stored as a decimal string on every post-source event.
			reconize.setSessionId(sessionId + ""); // 会话id

			switch (infoflag) {
			case 1:
				String type = "pk$sendtime";
				// The packet index is put in place of "$": pacIndex 5 gives "pk5sendtime".
				type = type.replace("$", pacIndex + "");
				item = new ReconizeItem(type, timePoint, info);// 数据包发送时间
				reconize.pacInfoItems.add(item);
				break;
			case 2:
				String rtype = "pk$resptime";
				rtype = rtype.replace("$", pacIndex + "");
				item = new ReconizeItem(rtype, timePoint, info);// 数据包返回时间
				reconize.pacInfoItems.add(item);
				break;

			case 3:
				item = new ReconizeItem("pklastresptime",
						timePoint, info);// 最后一个数据包返回时间
				reconize.setPklastresptime(item);
				reconize.setScore(score + "");
				// Recognition time is the last response time minus the end point. For example,
				// 1500 - 1200 gives "300". A zero or negative result is only logged and leaves
				// recotime unset, and an end point from flag 3 must already be recorded.
				long recotime = reconize.getPklastresptime().getTimePoint()
						- reconize.getEptime().getTimePoint();
				if (recotime > 0) {
					reconize.setRecotime(recotime + "");
				} else {
					Log.e("", "recotime=" + recotime);
				}

				break;

			// Records the same "pk$resptime" label that flag 2 does.
			case 4:
				type = "pk$resptime";
				type = type.replace("$", pacIndex + "");
				item = new ReconizeItem(type, timePoint, info);// 数据包返回时间
				reconize.pacInfoItems.add(item);
				break;
			default:
				break;
			}

			break;
		default:
			break;
		}
		// Flags that no case above takes record nothing.
		if (item == null) {
			return false;
		}
		try {
			Log.i("uploadtag", item.toJsonObject().toString());
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("uploadtag", e.getMessage());
		}
		return false;
	}

	public static void reset() {
		// After this, upLoadReconize uploads nothing until accept starts a new record.
		reconize = null;
	}

}
