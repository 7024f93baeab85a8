package cn.nornetro.app;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cn.nornetro.upload.Constants;

import com.java.expand.domain.ReconizeResponse;
import com.lenovo.lasf.speech.net.LasfClient;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import set.AppConfig;

/**
 * Sends the compressed speech that RecordThread queues in MFE.backDataList to the recognition
 * server at AppConfig.getAsrIP(), one packet per batch of queued chunks. Posts 3 with the
 * ReconizeResponse of the last packet, 8 on a network failure and 9 when nothing was heard.
 */
public class PostThread implements Runnable {

	private static final String TAG = "PostThread";
	private final SendStatus status = new SendStatus();

	/**
	 * Cleared to stop the thread; it also clears itself once the utterance is done.
	 */
	public volatile boolean isAlived = true;
	/**
	 * A SendStatus value; MFE sets 3 when it stops a thread that is still sending.
	 */
	public volatile int sendStatus = status.INITIAL;
	private Handler mHandler;
	private Context mContext;
	private AppConfig mConfig;
	private String fileName;

	public PostThread(Handler handler, Context context, AppConfig config) {
		mHandler = handler;
		mContext = context;
		mConfig = config;
	}

	/**
	 * The packets sent go to this file when data keeping is on.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void run() {
		FileOutputStream datOut = null;
		long ixid = System.currentTimeMillis();
		List<String> ips = Collections.singletonList(mConfig.getAsrIP());
		int pidx = 0;
		try {
			if (mConfig.logDirExists() && mConfig.isDataKeep()) {
				datOut = new FileOutputStream(fileName);
			}
			while (isAlived) {
				CallbackData packet = take();
				if (packet == null) {
					continue;
				}
				if (pidx == 0 && packet.isLast && packet.data.length == 0) {
					Log.i(TAG, "no speech heard");
					mHandler.sendEmptyMessage(9);
					break;
				}
				if (datOut != null) {
					datOut.write(packet.data);
				}
				pidx++;
				sendStatus = status.ISSENDING;
				UploadTask.accept(Constants.INFO_SOURCE_POST, 1, System.currentTimeMillis(), "发送第" + pidx + "包", pidx, mContext, MFE.mSessionId, 0);
				String result = LasfClient.asr(mContext, ips, null, mConfig.getuId(), packet.isLast, packet.data, pidx, ixid);
				if (!packet.isLast) {
					UploadTask.accept(Constants.INFO_SOURCE_POST, 2, System.currentTimeMillis(), result, pidx, mContext, MFE.mSessionId, 0);
					continue;
				}
				sendStatus = status.ISOVER;
				ReconizeResponse response = ReconizeResponse.fromJson2Response(result);
				if (response == null) {
					mHandler.obtainMessage(8, result).sendToTarget();
				} else {
					response.setIxid(ixid);
					response.setOrignJson(result);
					UploadTask.accept(Constants.INFO_SOURCE_POST, 3, System.currentTimeMillis(), result, pidx, mContext, MFE.mSessionId, response.getConfidence());
					if (isAlived) {
						mHandler.obtainMessage(3, response).sendToTarget();
					}
				}
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, "send failed:" + e.getMessage());
			if (isAlived) {
				mHandler.obtainMessage(8, e.getMessage()).sendToTarget();
			}
		} finally {
			isAlived = false;
			if (datOut != null) {
				try {
					datOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Waits up to 100 ms for chunks, then joins all queued ones, up to the configured packet size,
	 * into one; null when nothing came.
	 */
	private CallbackData take() throws InterruptedException {
		List<CallbackData> list = MFE.backDataList;
		synchronized (list) {
			if (list.isEmpty()) {
				list.wait(100);
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			boolean last = false;
			while (!list.isEmpty() && !last && buf.size() < mConfig.getmOncePostLen()) {
				CallbackData data = list.remove(0);
				buf.write(data.data, 0, data.data.length);
				last = data.isLast;
			}
			return (buf.size() == 0 && !last) ? null : new CallbackData(buf.toByteArray(), last);
		}
	}
}
