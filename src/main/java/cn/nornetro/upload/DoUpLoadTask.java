/*
 * Background uploader meant to run on its own thread: addTask puts ReconizeResponse objects into a
 * bounded queue and signals DOUPLOAD, and run drains that queue one item at a time. For each item
 * it speex-encodes the matching PCM file, posts it with the response JSON as a multipart request
 * (up to three attempts), and hands the parsed result to the Handler. The only state shared across
 * threads is currentEvent, guarded by eventLock, plus the queue. stop parks the worker, and
 * shutdown ends run after its current turn.
 */
package cn.nornetro.upload;

import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.nornetro.upload.util.NetworkClient;

import com.java.expand.domain.ReconizeResponse;
import com.java.jspeex.Jspeex;
import com.lenovo.lasf.speech.net.LasfClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

import set.AppConfig;

public class DoUpLoadTask implements Runnable {

	
	private UploadStatus currentStatus;
	private UploadEvent currentEvent;
	private String TAG  = "DoUpLoadTask";
	private boolean isUploadTaskAlive = false;
	private AndroidHttpClient uploadClient;
	/** Guards currentEvent; currentEvent itself changes, so it cannot serve as the monitor. */
	private final Object eventLock = new Object();
	/**
	 * Holds at most 5 pending responses; put in addTask blocks while it is full.
	 */
	BlockingQueue<ReconizeResponse> uploadTasks = new ArrayBlockingQueue<ReconizeResponse>(5);
	
	private ReconizeResponse processIngResponse;
	
	private Handler mHandler;
	
	private AppConfig config;

	public DoUpLoadTask(Handler mHandler,AppConfig config) {
		this.mHandler = mHandler;
		this.config = config;
		init() ;
	}
	
	private void init() {
		currentStatus = UploadStatus.IDLE;
		currentEvent = UploadEvent.NONE;
		
	}

	/**
	 * Loops until a SHUTDOWN event is seen. When no event is pending or STOP was signalled, it waits
	 * for notifyAll from addTask, stop or shutdown.
	 */
	public void run() {
		isUploadTaskAlive =true;
		while (isUploadTaskAlive) {
			Log.i(TAG,"doupload task begins running!");	
			UploadEvent todoEvent = UploadEvent.NONE;
			synchronized (eventLock) {
				todoEvent = currentEvent;
				Log.i(TAG,"todoEvent is:"+todoEvent);
				if (todoEvent == UploadEvent.NONE || todoEvent == UploadEvent.STOP) {
					try {
						Log.i(TAG,"todoEvent is none,begin wait until notify!");
						eventLock.wait();
					} catch (InterruptedException e) {
						Log.e(TAG,"exception happened while waitting:"+e.getMessage());
					}
					
					// Re-read after waking, because the notifying method sets currentEvent just
					// before releasing the lock.
					todoEvent = currentEvent;
					Log.i(TAG,"notifyed:todoEvent is "+currentEvent);	
				}
			}
			
			// NONE and STOP have no case, so the loop goes back to the wait. A wake that leaves
			// the event at STOP therefore waits again.
			switch (todoEvent) {
				case DOUPLOAD:
					processIngResponse = uploadTasks.poll();
					Log.i("tasksize", "uploadTasks size is " + uploadTasks.size());
					if (processIngResponse != null) {
						try {
							// postResult is null when every attempt failed, and that null is still
							// sent as the message object.
							JSONObject postResult = postReconizeResponse(processIngResponse);
							Message msg=mHandler.obtainMessage(Constants.INFO_SOURCE_POST, postResult);
							mHandler.sendMessage(msg);
							} catch (Exception e) {
								Log.e(TAG,e.getMessage());
							}
					}else{
						Log.e(TAG,"none response polled,it's strange?");
					}
					
					processIngResponse = null ;
					// The event stays DOUPLOAD while tasks remain, so the next turn polls again
					// without waiting; a STOP or SHUTDOWN signalled meanwhile is kept.
					synchronized (eventLock) {
						if (uploadTasks.isEmpty() && currentEvent == UploadEvent.DOUPLOAD) {
							currentEvent = UploadEvent.NONE;
						}
					}
					break;
				case SHUTDOWN:
					Log.d(this.getClass().getName(),"SHUTDOWN");
					isUploadTaskAlive = false;
					break;	
			}
		}
		
	}

	/**
	 * Tries up to 3 times and returns only a JSON object whose status field is "success";
	 * otherwise it returns null. Each attempt re-encodes the PCM, and a missing encoding stops the
	 * retries at once. Example: if attempt 1 throws and attempt 2 returns {"status":"success"},
	 * the loop ends with count 2 and returns that object.
	 */
	private JSONObject postReconizeResponse(ReconizeResponse response) {
		
		JSONObject upLoadResult = null;
		int count = 0;
		int retry = 3;
		while (upLoadResult == null && count < retry) {
			count++;
			
			long ixid = response.getIxid();
			byte[] pcmBytes = readPcm(ixid);
			if(pcmBytes == null){
				Log.e(TAG,"pcmbytes is null,ixid is "+ixid);
				upLoadResult = null;
				break;
			}
			try {
				
				// String.replace swaps every "$" in the template for the configured upload
				// address.
				String postUrl = NetworkClient.ServerInterfaceURL.ASR_SERVER_URL_UPLOAD_PCM.replace("$", config.getUploadIP());
				
				Log.i(TAG, "ready to post response:count:"+count+",url:"+postUrl+",pcmLength:"+pcmBytes.length+",response :"+response);
				String postResult = postReconizeResponse(postUrl,pcmBytes,response);
				Log.i(TAG,"get post response:"+postResult);
				upLoadResult = new JSONObject(postResult);
				String status = upLoadResult.optString("status");
				if (!"success".equals(status)) {
					upLoadResult =null;
				}
				Log.i(TAG,"upload Result:"+upLoadResult);
			} catch (Exception e) {
				Log.e(TAG,"error happened when post pcm,length is "+pcmBytes.length+","+e.getMessage());
			} 
		}
		
		return upLoadResult;
	}

	public void addTask(ReconizeResponse response) throws InterruptedException {
		Log.i(TAG,"signalling ADD TASK");
		// A null response is not queued, but the event still becomes DOUPLOAD, so run logs an
		// empty poll. put waits outside the lock, so the worker can drain a full queue.
		if(response != null)uploadTasks.put(response);
		synchronized (eventLock) {
			Log.i("tasksize", "uploadTasks size is " + uploadTasks.size());
			eventLock.notifyAll();
			Log.i(TAG,"signalled ADD TASK");
			// Setting the event after notifyAll still works, because a waiter cannot resume until
			// this block releases eventLock.
			currentEvent = UploadEvent.DOUPLOAD;
		}
	}

	/**
	 * Items already queued stay queued; the worker finishes its current item, waits, and resumes
	 * only when addTask signals DOUPLOAD again.
	 */
	public void stop() {
		Log.d(this.getClass().getName(),"signalling STOP");
		synchronized (eventLock) {
			eventLock.notifyAll();
			Log.i(this.getClass().getName(),"signalled STOP");
			currentEvent = UploadEvent.STOP;
		}
	}


	/**
	 * run sees SHUTDOWN after its current turn and leaves the loop, so any responses still queued
	 * are not posted.
	 */
	public void shutdown() {
		Log.d(this.TAG,"signalling SHUTDOWN");
		synchronized (eventLock) {
			eventLock.notifyAll();
			Log.i(this.TAG,"signalled SHUTDOWN");
			currentEvent = UploadEvent.SHUTDOWN;
		}
	}

	public enum UploadStatus{
		IDLE,WORKING,UNKOWN
	}
	/**
	 * NONE and STOP make run wait, DOUPLOAD makes it drain the queue, and SHUTDOWN ends it.
	 */
	public enum UploadEvent{
		NONE,DOUPLOAD,STOP,SHUTDOWN
	}
	/**
	 * Sends two parts: "reconizeresponse" holds the response JSON as UTF-8 text, and "rvd" holds
	 * the speex bytes from readPcm under the file name <ixid>.pcm. The request goes through
	 * LasfClient.request, and its body text is returned.
	 */
	public String postReconizeResponse(String url,byte[] pcmBytes, ReconizeResponse response) throws Exception{
		if(uploadClient == null)
			uploadClient = LasfClient.getDefaultHttpCilent();
		
		MultipartEntity multiEntity = new MultipartEntity();
		String jsonresponse = response.convert2Json();
		
		StringBody json = new StringBody(jsonresponse,"text/plain",Charset.forName("UTF-8"));
		multiEntity.addPart("reconizeresponse",  json);
		
		ByteArrayBody  voice = new ByteArrayBody(pcmBytes,"application/i7-voice",response.getIxid()+".pcm");
		multiEntity.addPart("rvd", voice);
		
		HttpPost httpPost=new HttpPost(url);
		httpPost.setEntity(multiEntity);
		String responseContent = LasfClient.request(httpPost);
		Log.i(TAG,"post response(url="+url+"length="+pcmBytes.length+", ixid="+response.getIxid()+".pcm"+"postresult:"+responseContent+"\r\n");
		
		uploadClient.close();
		return responseContent;
	}
	
	
	
	/**
	 * Encodes <pcmDir>/<ixid>.pcm into <ixid>.spx in the same directory and returns the .spx
	 * bytes. It returns null when no .spx file appears or when the encode throws.
	 */
	private byte[] readPcm(long ixid) {
		byte[] spxBytes = null;
		
		File baseDir =new File(config.getPcmDir());
		File pcm = new File(baseDir,ixid+".pcm");
		
		File spxPcm = new File(baseDir,ixid+".spx");
		FileInputStream inputStream = null;
		try {
			Jspeex.encode(pcm.getAbsolutePath(),spxPcm.getAbsolutePath());
			
			if (!spxPcm.exists() ) {
				Log.e(TAG,"no spx file found,file is "+spxPcm);
				return spxBytes;
			}
			
			Log.i(TAG,"before speex size is "+pcm.length()+",after speex size is "+spxPcm.length());
			inputStream = new FileInputStream(spxPcm);
			spxBytes = new byte[inputStream.available()];
			
			inputStream.read(spxBytes);
		} catch (Exception e) {
			Log.e(TAG,"error happened when readPcm"+e.getMessage());
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Runs in finally, so the temporary .spx file is removed on every path, including
			// failures.
			spxPcm.delete();
		}
		return spxBytes;
	}


}
