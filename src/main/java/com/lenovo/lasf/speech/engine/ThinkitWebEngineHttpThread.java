/*
 * Streams recorded audio to a speech-recognition service over HTTP on a worker thread and reports
 * the recognized text through a callback. Callers use begin() to open an audio segment, write() to
 * add bytes to it, end() to close it, and close() once no further segments will come. run() takes
 * queued segments in order and posts each one as numbered chunks, flagging the final chunk as
 * last. Only that last reply is parsed as a result. Each request is logged into a JSON array that
 * is handed over with the final result or error.
 */
package com.lenovo.lasf.speech.engine;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.lenovo.lasf.TheApplication;
import com.lenovo.lasf.speech.net.LasfClient;
import com.lenovo.lasf.util.LasfLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import set.AppConfig;

public class ThinkitWebEngineHttpThread extends Thread{
    private static final String TAG = "ThinkitWebEngineHttpThread";
    public static final int WHAT_HTTP_START=2;//开始启动http
    public static final int WHAT_HTTP_ABORT=3;//停止http

    private Context mContext;
    private ICallback mICallback;
    private String mDomain;
    private long mUid;
    private boolean mIsClosed;

    public static long ixid = 123123;
    public static interface ICallback{
        public void onHttpThreadResult(int confidence,String rawText,String focus,List<String> focusResult,JSONArray httpLogs,long ixid);
        public void onHttpThreadResult(int confidence,String rawText,String focus,List<String> focusResult,JSONArray httpLogs,String originJsonText,long ixid);
        public void onHttpThreadPartResult(int confidence,String rawText,long ixid);
        public void onHttpThreadError(int errorStatus,String errorMessage,JSONArray httpLogs,long ixid);
    }
    
    /**
     * One audio segment: bytes collect in baos, and closed marks that end() was called, after
     * which the worker sends what remains as the segment's last chunk.
     */
    public static class HttpData{
    	public ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	private boolean closed;
    	public void write(byte[] buf,int offset,int len){
    		baos.write(buf, offset, len);
    	}
    	
    	public boolean hasData(){
    		return baos.size() > 0;
    	}
    	
    	public boolean isClosed(){
    		return this.closed;
    	}
    	
    	public void close(){
    		this.closed = true;
    	}
    }
    
    HttpData curData;
	// Offered and cleared on the caller's threads while the worker polls it.
	volatile Deque<HttpData> data=new ConcurrentLinkedDeque<HttpData>();
	private AppConfig config;

    // 是否为持续识别
    private boolean mIsContinuousRecognition;
    public ThinkitWebEngineHttpThread(ICallback iCallback,Context context,String domain,long uid,boolean isContinuousRecognition){
        mICallback = iCallback;
        mContext = context;
        mDomain = domain;
        mUid = uid;
        mIsContinuousRecognition = isContinuousRecognition;
        // ixid is static, so all instances share it and each new thread overwrites it. It is set
        // here, before any thread starts, so a recorder started next names its file after it.
        ixid = System.currentTimeMillis();

        config = AppConfig.getInstance(mContext);
    }

    /**
     * Bytes go to the segment opened by the latest begin(); they are dropped after close() or if
     * begin() was never called.
     */
    public void write(byte[] buf,int offset,int len){
    	if(!mIsClosed && curData != null){
    		synchronized (curData) {
    			curData.write(buf, offset, len);
			}
    	}
    }
    
    /**
     * Each call opens a new segment queued behind earlier ones, so segments are handled in begin()
     * order and later writes go only to this one.
     */
    public void begin(){
    	curData = new HttpData();
    	synchronized (data) {
    		data.offer(curData);
		}
    }
    
    /**
     * Closes only the current segment; until it is closed the worker keeps polling that segment
     * for more bytes and never finishes it.
     */
    public void end(){
    	if(curData != null){
    		curData.close();
    	}
    }
    
    /**
     * Lets run() leave its loop once the queue is empty; it does not close the current segment, so
     * end() is still needed for that segment to finish.
     */
    public void close(){
    	mIsClosed = true;
    }
    
    @Override
    public void run() {
    	// Distinct non-empty server addresses from the connect reply; if connecting fails the list
    	// stays empty and is passed on as is.
    	List<String> ips = new ArrayList<String>();
    	try {
        try {
			JSONObject json = LasfClient.connect2(TheApplication.getInstance());
			JSONArray servers = json.getJSONArray("servers");
			// The server's uid replaces the one given to the constructor and is saved in config.
			mUid = json.getLong("uid");
			config.setuId(mUid);
			for(int i = 0;i< servers.length();i++){
				JSONObject oneServer = servers.getJSONObject(i);
				String ip = oneServer.getString("ip");
				if(ip != null && (!"".equals(ip))){
					if(!ips.contains(ip)){
						ips.add(ip);
					}
				}
			}
		} catch (Exception e1) {
			LasfLogger.w(TAG, "connect fail, so can't use suggest servers!");
		}
			Log.i(TAG, "ips:"+ips);
			List<HttpResult> results = new ArrayList<HttpResult>();
			StringBuilder sb = new StringBuilder();
			while(true){

			// Leaves the loop only when close() has run and every queued segment has been taken.
			if(mIsClosed && data.isEmpty()){
				break;
			}
			Thread.sleep(1);
			HttpData httpData = data.pollFirst();
			if(httpData == null){
				
			}else{
				boolean isLastPackage = false;
				int pidx = 1;//包的序号
				while(true){
					ByteArrayOutputStream buffer = httpData.baos;
					// Sends once 128 bytes are buffered or the segment is closed; otherwise waits
					// 10 ms. Example: 100 bytes in an open segment wait, while 100 bytes (or 0) in
					// a closed one are sent as the last chunk.
					if(buffer.size() >= 128 || httpData.isClosed()){
						
					}else{
						Thread.sleep(10);
						continue;
					}
					byte[] postBuffer;
					synchronized (buffer) {
						postBuffer=buffer.toByteArray();
						buffer.reset();
					}
					// Read after the copy, so a segment that closed in the meantime ends with this
					// chunk.
					isLastPackage = httpData.isClosed();
					long pstm= System.currentTimeMillis();//请求时间
					// pidx starts at 1 for every segment and grows by one per chunk sent.
					String responseContent = LasfClient.asr(mContext, ips, mDomain, mUid, isLastPackage, postBuffer, pidx, ixid);
					long prtm=System.currentTimeMillis();//响应时间
					writeLog(isLastPackage, responseContent, ixid, pidx, pstm,prtm);//写入请求日志
					if(isLastPackage){//最后一个包
						HttpResult r = dealResult(responseContent);
						results.add(r);
						// True when nothing else is queued right now. In continuous mode the part
						// then ends with a full stop, otherwise with a comma. Example: "你好" then
						// "世界" give "你好，世界。" if the second segment was queued before the first
						// finished.
						boolean taskFinish=data.isEmpty();
						if(mProxyCallback != null){
							if(r.success){
								String tmp=r.rawText;
								// Empty text and the text "null" in any case are neither reported
								// nor appended.
								if(tmp!=null && !"".equals(tmp) && !"null".equalsIgnoreCase(tmp)){
									if(mIsContinuousRecognition){
										tmp+=taskFinish?"。":"，";
									}
									sb.append(tmp);
									mProxyCallback.onHttpThreadPartResult(r.confidence, tmp,ixid);
								}

							}
						}
						break;
					}
					pidx++;
				}
			}
		
			}
			// results also holds failed replies, which count with confidence 0. Continuous mode
			// averages with integer division, so 80 and 75 give 77. Otherwise only the first reply
			// is used, even if it failed.
			if(results.size() > 0){
                if(mIsContinuousRecognition){//持续识别
					int sumConfi = 0;//总的置信度
					for(HttpResult httpResult : results){
						sumConfi += httpResult.confidence;
					}
					int confi = sumConfi / results.size();
					mProxyCallback.onHttpThreadResult(confi,sb.toString(), null,null,mRequestLogs,ixid);
				} else{//取第一个
					HttpResult r = results.get(0);
					mProxyCallback.onHttpThreadResult(r.confidence,r.rawText,r.focus,r.focusResult,mRequestLogs,r.originJsonText,ixid);
				}
			}else{
				// Reached when no segment got as far as its last chunk.
				mProxyCallback.onHttpThreadError(7, "lasf service web engine not found match result!",mRequestLogs,ixid);
			}	
		} catch (Exception e) {
			Log.e(TAG, ""+e.getMessage());
			e.printStackTrace();
			// SocketTimeoutException is an IOException, so it must be tested first to get status 1
			// instead of 2.
			if(e instanceof SocketTimeoutException){
				mProxyCallback.onHttpThreadError(1, ""+e,mRequestLogs,ixid);
			}else if(e instanceof IOException){
				mProxyCallback.onHttpThreadError(2, ""+e,mRequestLogs,ixid);
			}else{
				mProxyCallback.onHttpThreadError(7, ""+e,mRequestLogs,ixid);
			}
		}
    }

  //获取声音
  	private byte[] readPcm(long ixid){
  		byte[] pcmBytes = null;
  		try {
  			File baseDir = new File(Environment.getExternalStorageDirectory(), config.getPcmDir());
  			File pcm = new File(baseDir, ixid+".pcm");
  			FileInputStream inputStream = new FileInputStream(pcm);
  			pcmBytes = new byte[inputStream.available()];
  			inputStream.read(pcmBytes);
  		} catch (Exception e) {
  			e.printStackTrace();
  		}
  		return pcmBytes;
  	}
  	
	/**
	 * The reply is parsed outside the try, so an unparsable reply throws into run()'s handler and
	 * ends the whole session with status 7. Fields missing from the reply are logged as -1 or
	 * unknown.
	 */
	private void writeLog(boolean isLastPackage, String responseContent, long ixid, long pidx,long pstm,long prtm) throws JSONException {
		JSONObject json= new JSONObject(responseContent);
    	try {
			JSONObject log=new JSONObject();
			log.put("ixid", ixid);
			log.put("pidx", pidx);
			log.put("over", isLastPackage?1:0);
			log.put("pstm", pstm);
			log.put("prtm", prtm);
			log.put("asrd", json.optString("asrDur", "-1"));
			log.put("alld", json.optString("allDur", "-1"));
			log.put("stat", json.optString("status","unknown"));
			if(isLastPackage){
				//last
				log.put("raw", json.optString("rawText"));
				log.put("conf", json.optInt("confidence", -1));
			}
			mRequestLogs.put(log);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * success requires status "success" in any case. rawText then must be present or getString
	 * throws. Spaces are removed, so "打 电话" becomes "打电话".
	 */
	private HttpResult dealResult(String responseContent) throws JSONException {
		HttpResult r = new HttpResult();
		
    	JSONObject json = new JSONObject(responseContent);
		r.success = "success".equalsIgnoreCase(json.optString("status"));
		if(r.success){
			String rawText = json.getString("rawText");
			if (rawText != null) {
				rawText = rawText.replaceAll(" ", "");
			}
			String focus = null;
			List<String> focusResult = null;
			JSONObject resultObj = json.optJSONObject("result");
			if(resultObj != null){
				focus = resultObj.optString("focus");
				JSONArray objArray = resultObj.optJSONArray("object");
				focusResult = LasfClient.getMutilContactNames(objArray);
				LasfClient.getMutilContacts(objArray);
			}
			int confidence = json.optInt("confidence",0);
			r.isResult = true;
			r.confidence = confidence;
			r.originJsonText = responseContent;
			r.focus = focus;
			r.focusResult = focusResult;
			r.rawText = rawText;
		}
		return r;
	}
    
    private JSONArray mRequestLogs=new JSONArray();
    /**
     * Swaps in a new array, so arrays already passed to callbacks keep their entries.
     */
    public void clearRequestLogs(){
    	mRequestLogs=new JSONArray();
    }
    public JSONArray getRequestLogs(){
    	return mRequestLogs;
    }
    
    /**
     * Closes the current segment and the thread, drops queued segments and clears the callback, so
     * results produced afterwards go nowhere.
     */
    public void abort(){
    	synchronized (this) {//避免并发影响
    		end();
			close();
			data.clear();
			mICallback=null;
		}
    }

    /**
     * Each method reads mICallback once into a local, so an abort() between the null check and the
     * call cannot make it call a null callback.
     */
    private final ICallback mProxyCallback=new ICallback() {

		@Override
		public void onHttpThreadResult(int confidence, String rawResult, String focus, List<String> focusResult, JSONArray httpLogs, String originJsonText, long ixid) {
			ICallback callback = mICallback;
			if(callback!=null){
				callback.onHttpThreadResult(confidence, rawResult, focus, focusResult, httpLogs, originJsonText, ixid);
			}
		}

		@Override
		public void onHttpThreadResult(int confidence, String rawResult, String focus, List<String> focusResult, JSONArray httpLogs, long ixid) {
			ICallback callback = mICallback;
			if(callback!=null){
				callback.onHttpThreadResult(confidence, rawResult, focus, focusResult, httpLogs, ixid);
			}
		}

		@Override
		public void onHttpThreadPartResult(int confidence, String rawText, long ixid) {
			ICallback callback = mICallback;
			if(callback!=null){
				callback.onHttpThreadPartResult(confidence, rawText, ixid);
			}
		}

		@Override
		public void onHttpThreadError(int errorStatus, String errorMessage, JSONArray httpLogs, long ixid) {
			ICallback callback = mICallback;
			if(callback!=null){
				callback.onHttpThreadError(errorStatus, errorMessage, httpLogs, ixid);
			}
		}
	};
	
	/**
	 * Every field except success stays at its default unless the reply's status was success.
	 */
	public static class HttpResult{
		public boolean isResult;
		public boolean success;
		public int confidence;//置信度
		public String rawText;
		public String focus;
		public List<String> focusResult;
		public String originJsonText;
	}
}
