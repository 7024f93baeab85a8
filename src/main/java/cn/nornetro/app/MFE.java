/*
 * Runs a sentence-reading task screen. It fetches a sentence from a server, records the user
 * reading it aloud, and keeps a recognition confidence per sentence. This goes on until the task
 * total or a configured overall count is reached, and then an average score is shown. Nearly every
 * asynchronous result arrives as a numbered message on mHandler, which updates the views, records
 * recognised sentence ids and scores in the shared ReconizeTask, and calls changeButtonStatus to
 * choose between enabling the next-sentence button and showing the finished dialog. Recording
 * takes one of two paths chosen by isSdk: the inherited speech listener streaming to httpThread
 * with results queued to a DoUpLoadTask thread, or a local JNI engine driven by RecordThread and
 * PostThread.
 */
package cn.nornetro.app;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Proxy;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.nornetro.upload.Constants;
import cn.nornetro.upload.DoUpLoadTask;
import cn.nornetro.upload.Reconize;
import cn.nornetro.upload.util.AndroidUtil;
import cn.nornetro.upload.util.NetworkClient;
import cn.nornetro.upload.util.StringUtil;
import cn.thinkit.libtmfe.test.JNI;

import com.java.expand.domain.ReconizeResponse;
import com.java.expand.domain.ReconizeTask;
import com.java.expand.domain.Sentence;
import com.lenovo.lasf.speech.LasfMainActivity;
import com.lenovo.lps.sus.SUS;
import com.lenovo.upload.domain.UserInfo;
import com.lenovo.upload.domain.UserUtil;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import log.HtmLog;
import log.LogActivity;
import log.LogcatHelper;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import set.AppConfig;
import set.SetActivity;

import waveform.DataSource;

public class MFE extends LasfMainActivity implements View.OnClickListener {
	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; changeButtonStatus shows
	 * the finished dialog, whose positive button can lead to the more-test dialog.
	 */
	public static final int DIALOG_FINISHED_INFO	=	100;
	public static final int DIALOG_MORE_TEST	=	101;
	
	private Context mApp = this;
	private Button helpButton;
	private Button nextTextButton;
	private TextView randomTextView;
	private TextView textCounter;

	private ImageButton mBtnRecognize=null;
	private ImageView volumeImage=null;	
	private ImageView imageViewAgain = null;
	
	private TextView resultTextView = null;
	
	private SimpleAdapter mListNotes =null;
	
	/**
	 * Starts true and is set false only by message 1 on the non-SDK path;
	 * recognize_volume_callback redraws the volume image only while it is false, and message 2
	 * sets it back to true.
	 */
	private boolean mRecordingFinished = true;
	
	public static String TAG = "MFE";
    
    /**
     * Modes passed to fillDataNew and fillData1; fillData1 parses JSON for domain and dictation,
     * stops at the first name in domain mode, and lists the raw text as a failure row for the
     * error mode.
     */
    public static int MODE_DOMAIN = 1;
    public static int MODE_DICTATION = 2;
    public static int MODE_ERROR = 3;
    
    /**
     * Fourteen volume frames, so any volume level must be clamped into 0..13 before indexing, as
     * the message 4 handler and recognize_volume_callback both do.
     */
    private final int[] ID_VOLUME={
    		R.drawable.listen_0,R.drawable.listen_1,R.drawable.listen_2,R.drawable.listen_3,R.drawable.listen_4,R.drawable.listen_5,R.drawable.listen_6,
    		R.drawable.listen_7,R.drawable.listen_8,R.drawable.listen_9,R.drawable.listen_10,R.drawable.listen_11,R.drawable.listen_12,R.drawable.listen_13};
    
    public final int TIMER_INTERVAL=200;
    private int mTimerVal=0;
    
    Handler mTimerHandler = new Handler();
    Runnable mTimerRunnable = new Runnable(){

		@Override
		public void run() {
			// Counts down through 5..0 and wraps: from 0 the value drops to -1 and is reset to 5,
			// then reposts itself every TIMER_INTERVAL ms, so once posted it keeps cycling until
			// its callbacks are removed from mTimerHandler.
			mTimerVal--;
			if(mTimerVal>5)mTimerVal=0;
			if(mTimerVal<0)mTimerVal=5;

			mTimerHandler.postDelayed(this, TIMER_INTERVAL);
		}	
    };
    
	private Vibrator mVibrator;
	

	/**
	 * Static and assigned in onCreate; the handler, upload code and dialogs all read it, so they
	 * rely on onCreate having run first.
	 */
	public static AppConfig mConfig;
	

	private static String mLocationString = "";
	/**
	 * Static flag that makes message 3 skip the upload steps and makes getAppName return the
	 * search name; initEngine sets it false.
	 */
	private static boolean mIsVodMode = false;

    /**
     * Static state shared with the recording and posting workers: start_post clears the callback
     * list, start_scan resets waveData, and startASR sets iFileTag to name the .pcm and .dat files
     * of one recording.
     */
    static List<CallbackData> backDataList = new ArrayList<CallbackData>();
    public static HtmLog log_2 = null;
    static DataSource waveData = new DataSource();
    static int iFileCnt = 0;
    static String iFileTag = "";
    static long mSessionId = 12345678;
    
    /*menus*/
    public final int ITEM_SET = Menu.FIRST;
    public final int ITEM_LOCATION = Menu.FIRST + 1;
    public final int ITEM_CLEARLOG = Menu.FIRST + 2;
    public final int ITEM_PROCESSTRACE = Menu.FIRST + 3;
    public final int ITEM_USERINFO = Menu.FIRST + 4;
    public final int ITEM_QUIT = Menu.FIRST + 5;
    public final int ITEM_UPDATE = Menu.FIRST + 6;
    
    private String mKeyWords = "";
    
	public static String getAppName() {
		if(mIsVodMode)
			return "LeVoice.CloudDemo.VOD搜索";
		else 
			return "LeVoice.CloudDemo.网络转写";
	}
	
	public static String getLocationString() {
		// An empty location string falls back to a fixed "could not locate" text, so callers
		// always get something printable.
		return mLocationString.length()==0?"未能定位":mLocationString;
	}

    
    /**
     * One native engine instance for the activity's whole life: initEngine sets it up,
     * RecordThread receives it in start_scan, and onDestroy closes it and then exits it, in that
     * order.
     */
    private JNI mVREngine = new JNI(); //创建实例后,全局都要使用
    private AlertDialog dialog =  null;

    private boolean isSdk = true;//isSdk标志位用来判断网络转写的方式true调用sdk，false为demo
    private String[] categorys = {"chinese"};
    LogcatHelper logcatHelper;
    private Reconize reconize;
    private ReconizeTask reconizeTask;
	private DoUpLoadTask uploadTask;
	private Thread doUploadThread;
	private TextView netEnvTextView;
	private TextView netNote;
    
    
    
	/**
	 * Created on the activity's thread, so every case below runs on the UI thread and may touch
	 * views; worker threads and tasks post their results here by message number.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			// Volume update. On the SDK path msg.obj is a Double, reduced mod 14 and clamped, e.g.
			// 27.5 % 14 = 13.5 → 13 and -3.2 → -3 → 0. The non-SDK path ignores msg.obj and reads
			// the recorder's volume instead.
			case 4:
				
				if(isSdk){
					int v = (int)(((Double)msg.obj).doubleValue()%14);
					if(v>13)v = 13;
					if(v<0)v = 0;
					Log.i("value",v+"");
					volumeImage.setImageResource(ID_VOLUME[v]);
					
				}else{
					recognize_volume_callback();
				}
				
				break;
				
			// Recording begins: the SDK path opens the inherited httpThread stream, and the local
			// path lets volume frames be drawn.
			case 1:
				if(isSdk){
					Log.d(TAG, "FLAG_BEGIN");
					httpThread.begin();
					
				}else{
					mRecordingFinished = false;
				}
				
				
				break;
				
			// Recording ends: the stream is closed on the SDK path, the record button comes back,
			// and a rotating image stands in while the result is awaited.
			case 2:
				if(isSdk){
					Log.d(TAG, "FLAG_END");
					httpThread.end();
				}
				mRecordingFinished = true;
				mBtnRecognize.setVisibility(View.VISIBLE);
				volumeImage.setImageResource(R.drawable.recog_0);
				volumeImage.invalidate();
				Animation anim = AnimationUtils.loadAnimation(mApp,R.anim.rotate);
				anim.setInterpolator(new LinearInterpolator());
				volumeImage.startAnimation(anim);
				break;
				
			// Recognition result. Outside VOD mode the SDK path scores the sentence currently on
			// screen, at index taskFinished-1, because message 14 adds a sentence and then
			// increments taskFinished.
			case 3:
				
				
				if (!mIsVodMode) {
					
					volumeImage.clearAnimation();
					mBtnRecognize.setVisibility(View.VISIBLE);
					volumeImage.setVisibility(View.INVISIBLE);
					imageViewAgain.setVisibility(View.VISIBLE);
					
					
					
					if(isSdk){
						ReconizeResponse reconizeResponse = (ReconizeResponse) msg.obj;
						if(reconizeResponse!=null){
									
							Sentence sentence = reconizeTask.getSentences().get(reconizeTask.getTaskFinished()-1);	
							String sentenceId = sentence.getSentenceId();	
							reconizeResponse.setSentenceId(sentenceId);
							reconizeResponse.setSentenceText(sentence.getFinalText());
							reconizeResponse.setDomain(sentence.getCategory());
							reconizeResponse.setUid(mConfig.getuId());
							reconizeResponse.setNetType(reconizeTask.getNetType());
							
							
							// When this sentence was already recognised, the previous response's
							// confidence is reduced first, so a re-recording replaces the old
							// score instead of being counted twice.
							Set<String> finishedSentenceIds = reconizeTask.getReconizedSentenceIds();
							//do reduce every time a sentence's confidence is changed
							if(finishedSentenceIds.contains(sentenceId)){

								reconizeTask.reduce(reconizeTask.getReconizeResponse().getConfidence());
							}
								
							// An empty text returns before the sentence is marked recognised and
							// before changeButtonStatus, so the sentence can be recorded again.
							if("".equals(reconizeResponse.getRawText())){
								fillDataNew(getString(R.string.info_test_result_failed),0);
								return;
							}
							
							// Order matters: the response is stored and its confidence added
							// before the id is marked, so changeButtonStatus sees this sentence as
							// done and can enable the next button or show the finished dialog.
							reconizeTask.setReconizeResponse(reconizeResponse);
							reconizeTask.add(reconizeTask.getReconizeResponse().getConfidence());
							finishedSentenceIds.add(sentenceId);
							
							changeButtonStatus();
							//显示结果
							fillDataNew(mConfig.isDisplayResult()?reconizeResponse.getRawText():getString(R.string.info_test_result_pass),0);
	
							try {
								
								// A finished upload thread cannot be restarted, so a new Thread is
								// built around the same uploadTask; the response is then queued,
								// and an interrupted queueing is only logged.
								if(doUploadThread!=null&&!doUploadThread.isAlive()){
									doUploadThread = new Thread(uploadTask,"doUploadTask");
									doUploadThread.start();
									Log.i(TAG, "doUploadThread died now restart it!");
								}
								uploadTask.addTask(reconizeResponse);
							} catch (InterruptedException e) {
								Log.e(TAG, e.getMessage());
							}							
							
							
						}else{							
							fillDataNew(getString(R.string.info_test_result_failed), 0);
						}
						break;
					}
					
					// Local path: the recorder and poster are stopped before the result is
					// uploaded, and a failed upload shows failure and re-evaluates the buttons
					// without storing the response.
					stopASR();
					boolean upResult = UploadTask.upLoadReconize(MFE.this, mHandler, reconizeTask, mConfig);
					if(!upResult){
						fillDataNew(getString(R.string.info_test_result_failed), 0);
						changeButtonStatus();
						break;
					}
	
				}
				
				// Reached in VOD mode, and on the local path after a successful upload: the
				// response is stored so that message 11 can add its confidence to the sum.
				ReconizeResponse reconizeResponse = (ReconizeResponse) msg.obj;
				if(mConfig.isDisplayResult()){
					fillDataNew(reconizeResponse.getRawText(),0);
				}
				reconizeTask.setReconizeResponse(reconizeResponse);
                
				break;				
				
			case 6:
				break;
				
			// Search reply from getHtmlContent: the response body becomes mKeyWords, recording is
			// stopped, and the result area shows the failure text in dictation mode.
			case 7:
				volumeImage.clearAnimation();
				stopASR();
				changeButtonStatus();
				mKeyWords = (String) msg.obj;
				fillDataNew(getString(R.string.info_test_result_failed), MODE_DICTATION);
				break;
				
			// Connection failure: the button reset is delayed by 500 ms on this handler, while the
			// error text and the button re-check happen at once.
			case 8: 
				Log.i(TAG, "handle message: CONNECT_FAILED");
				postDelayed(new Runnable(){

					@Override
					public void run() {
						mBtnRecognize.setVisibility(View.VISIBLE);
						
						volumeImage.clearAnimation();
						volumeImage.setVisibility(View.INVISIBLE);
						imageViewAgain.setVisibility(View.VISIBLE);

					}
					
				}, 500);
				
				if(!isSdk)stopASR();
				
				fillDataNew(getString(R.string.text_wrong_connect), MODE_ERROR);
				//报连接失败后下一句按钮可用
				changeButtonStatus();
				
				break;
				
			case 9:
				if(!isSdk)stopASR();
				changeButtonStatus();
				fillDataNew(getString(R.string.text_nospeech), MODE_ERROR);
				break;
			
			
			// Server reply to an upload. The body is read fully before the status is checked; a
			// 200 marks the current sentence recognised and adds the stored confidence to the sum,
			// while a missing stored response or another status shows failure.
			case 11:
			
				HttpResponse doFixResponse = (HttpResponse)msg.obj;
				if(doFixResponse!=null){
					
					try {
						UploadTask.reconize = null;
						EntityUtils.toString(doFixResponse.getEntity(),"utf-8");
						
						int retCode = doFixResponse.getStatusLine().getStatusCode();
						if(retCode == 200){
							if(!mConfig.isDisplayResult()){
								fillDataNew(getString(R.string.info_test_result_pass),MODE_ERROR);
							}
	
							Set<String> reconizedSetenceIds = reconizeTask.getReconizedSentenceIds();
							Sentence sentence = reconizeTask.getSentences().get(reconizeTask.getTaskFinished()-1);
							String sentenceId = sentence.getSentenceId();	
							reconizedSetenceIds.add(sentenceId);
							
							if(reconizeTask.getReconizeResponse()!=null){
								//做上次的weight处理
								int sumScore = reconizeTask.getSumScore();
								// Running total used by the finished dialog, e.g. confidences 80,
								// 90 and 85 give sumScore 255.
								reconizeTask.setSumScore(sumScore+reconizeTask.getReconizeResponse().getConfidence());
							}else{
								fillDataNew(getString(R.string.info_test_result_failed), mIsVodMode ? MODE_DOMAIN : MODE_DICTATION);
							}
								
						}else{
							fillDataNew(getString(R.string.info_test_result_failed),0);
						}
						changeButtonStatus();
					}  catch (ParseException e) {
						e.printStackTrace();
						fillDataNew(getString(R.string.info_test_result_failed),0);
						changeButtonStatus();
					}catch (IOException e) {
						e.printStackTrace();
						fillDataNew(getString(R.string.info_test_result_failed),0);
						changeButtonStatus();
					}
				}else{
					fillDataNew(getString(R.string.info_test_result_failed),0);
										
				}
				
				break;
				
				
			case 13:
				if(!isSdk)stopASR();
				changeButtonStatus();
				
				Toast.makeText(MFE.this, "录音机初始化失败！", Toast.LENGTH_SHORT).show();
				break;
				
			// A new sentence from GetRandomTextTask. A null result is turned into message 15 with
			// the timeout text; otherwise the sentence is appended, shown in quotes, and counted
			// before the buttons are re-checked.
			case 14:
				   Sentence sentence = (Sentence) msg.obj;
				   if(sentence==null){
					   Message message = mHandler.obtainMessage(15, getString(R.string.info_main_getting_text_timeout));
					   mHandler.sendMessage(message);
					   return;
				   }
				   Log.i(TAG, "get sentence:"+sentence);
				   reconizeTask.getSentences().add(sentence);
				   randomTextView.setText("“"+sentence.getFinalText()+"”");
				   reconizeTask.setTaskFinished(reconizeTask.getTaskFinished()+1);
				   // "total500" and "app" tasks show "finished/total", e.g. "3/10"; any other
				   // type, such as "extra500", shows only the finished count.
				   if("total500".equals(reconizeTask.getTaskType())){
					   textCounter.setText(reconizeTask.getTaskFinished()+"/"+reconizeTask.getTaskTotal());					  					  
				   }else if("app".equals(reconizeTask.getTaskType())){
					   textCounter.setText(reconizeTask.getTaskFinished()+"/"+reconizeTask.getTaskTotal());
				   }else{
					   textCounter.setText(reconizeTask.getTaskFinished()+"");
				   }
				   
				   changeButtonStatus();
				   imageViewAgain.setVisibility(View.GONE);
				   Log.i(TAG, "finished:"+reconizeTask.getTaskFinished());
				   
				   // Puts the next-button image back after message 15 may have switched it to the
				   // retry image.
				   nextTextButton.setBackgroundResource(R.drawable.btn_next);
				   break;
				   
			// Fetch failure: both buttons are enabled so the user can ask for help or press the
			// retry-styled next button, which calls getRandomText again.
			case 15:
				randomTextView.setText(getString(R.string.info_main_getting_text_timeout));
				fillDataNew((String)msg.obj,0);
				//获取句子失败以后下一句按钮可用
				enableButton(helpButton, true);
				enableButton(nextTextButton,true);
				nextTextButton.setBackgroundResource(R.drawable.btn_retry);
				break;
				
			// Raw audio chunk passed on, whole, to the inherited httpThread stream.
			case 40:
				byte[] buffers  = (byte[])msg.obj;
				httpThread.write(buffers,0,buffers.length);
				break;
				
				
			case Constants.INFO_SOURCE_POST:
				JSONObject jsonObject = (JSONObject)msg.obj;
				Log.i(TAG, "upload response result is "+jsonObject);
				break;
				
			// Closes the inherited httpThread stream; it is a separate message from 2, which only
			// ends it.
			case 100:
				Log.i(TAG, "FLAG_CLOSE");
				httpThread.close();
				break;
				
			default:
				super.handleMessage(msg);
				break;
				
			}

		}
	};
	
	
	public void vibrate(int milliseconds) {
		mVibrator.vibrate(milliseconds);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		//turn title off
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		ActivityManager activityManger =(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		activityManger.getMemoryClass();
		
        LogcatHelper.getInstance(this).start();
        
		// Config must load before initView and initTask because initTask reads mConfig; any
		// failure is wrapped and printed, so the activity stays open, possibly half set up.
		try {
			
			mConfig = AppConfig.getInstance(this);

			initView();
			initTask();
			
			// Chooses the recording path once: the local branch starts the web client's connect
			// task and the JNI engine, and the SDK branch hands mHandler to the inherited speech
			// setup and starts the upload worker.
			if(!isSdk){
				ASRWebClient mASRW = ASRWebClient.getInstance(mConfig);
				mASRW.startgetConnectTask();
				
				initEngine();				
			}else{
				initSpeech(mHandler);
				initUploadTask();
			}
			
		}catch(Exception e){
			try {
				throw new Exception(e);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}


	}

	private void initUploadTask() {
		// The upload worker reports back through mHandler; message 3 restarts this thread around
		// the same uploadTask if it has stopped.
		uploadTask = new DoUpLoadTask(mHandler, mConfig);
		Log.i(TAG, "init doUploadTask!");
		doUploadThread = new Thread(uploadTask, "doUploadTask");
		doUploadThread.start();
	}
	
	public String getContacts() throws Exception
    {
        return null;
    }
	
	/**
	 * Only an intent with task type "app" is set up: the item count defaults to 10, an earlier
	 * overall finished count is carried over, and the first sentence is requested. Any other type
	 * leaves an empty task.
	 */
	private void initTask(){
		reconizeTask = new ReconizeTask();
		String taskType = getIntent().getStringExtra("tasktype");
		if("app".equals(taskType)){
			int count = getIntent().getIntExtra("itemcount",10);
			reconizeTask.setTaskTotal(count);	
				
			int totalFinished = getIntent().getIntExtra("totalFinished",0);
			reconizeTask.setTotalFinished(totalFinished);
			
			
			reconizeTask.setTaskType("app");
			reconizeTask.setTotalTimes(mConfig.getTotalTimes());
			String testEnv = getIntent().getStringExtra("testEnv");
			reconizeTask.setTextEnv(testEnv);			
			int nettype = AndroidUtil.getNetType(this);		
			// Only mobile and Wi-Fi get a net type label; any other connection type leaves the
			// task's net type unset.
			switch(nettype){
			case  ConnectivityManager.TYPE_MOBILE:
				reconizeTask.setNetType("2G/3G");
				break;
				
			case ConnectivityManager.TYPE_WIFI:
				reconizeTask.setNetType("Wifi");
				break;
				
			default:
				break;
					
			}
			Log.i(TAG, "init reconizeTask finished,"+reconizeTask);
			getRandomText();
		}
		
	}
	
	/**
	 * Sentences already in the task list are reused before the server is asked. With 2 cached
	 * sentences and taskFinished 1, the second is shown and taskFinished becomes 2; with
	 * taskFinished 2 a fetch starts and message 14 later adds and counts the sentence.
	 */
	private void getRandomText() {
		
		// The "app" task type and the open-ended "extra500" task of more study load text here;
		// only "app" shows a total.
		if(reconizeTask.getTaskType().equals("app")||reconizeTask.getTaskType().equals("extra500")){
			Log.i(TAG, "getRandomText:taskype is ReconizeTask.TASK_TYPE_APP!");
			if(reconizeTask.getTaskType().equals("app"))textCounter.setText(reconizeTask.getTaskFinished()+"/"+reconizeTask.getTaskTotal());
			if(reconizeTask.getTaskFinished()<reconizeTask.getSentences().size()){
				randomTextView.setText("“"+reconizeTask.getSentences().get(reconizeTask.getTaskFinished()).getFinalText()+"”");
				reconizeTask.setTaskFinished(reconizeTask.getTaskFinished() + 1);
			}else{		
				// The fetch is keyed by device id and runs asynchronously, so the placeholder text
				// shows until message 14 or 15 arrives.
				Map<String,String> params = new HashMap<String,String>();
				params.put("userId", AndroidUtil.getInstance(this).getDeviceId());
				String url = generateUrl();
				new GetRandomTextTask(this, mHandler).execute(url,params);
				randomTextView.setText(getString(R.string.info_main_getting_text));
			}
			
			// Runs before the fetched sentence arrives, so the buttons reflect the state at this
			// moment; message 14 checks them again.
			changeButtonStatus();
				
		}
		
		
	}
	
	private String generateUrl(){
		// Every "$" in the server URL template is replaced by the configured upload IP.
		return NetworkClient.ServerInterfaceURL.ASR_SERVER_URL_GETTEXT.replace("$", mConfig.getUploadIP());
	}
	
	/**
	 * Only on the local path: the engine is opened only when init returns 0, and a non-zero code
	 * is printed without stopping setup; the progress dialog is only built here, not shown.
	 */
	private void initEngine(){
        try
        {
        	JNI engine = mVREngine;
            engine.mfeSetParam(11, 800);
                        
            int ret = engine.mfeInit(16000, 7);
            
            if(ret != 0){
            	System.out.println("MFE Engine Init failed. Error code is " + ret);
            }else{
            	ret = engine.mfeOpen();
            	if(ret!=0){
            		System.out.println("MFE Engine Open failed. Error code is " + ret);
            	}
            }

            dialog = new ProgressDialog(this);
            dialog.setTitle("请稍等");
            dialog.setMessage("正在定位...");
        	mIsVodMode = false;

            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

		
	}

	private void initView(){
		randomTextView = (TextView) findViewById(R.id.main_random_text);
		textCounter = (TextView) findViewById(R.id.main_text_counter);
		nextTextButton = (Button) findViewById(R.id.main_next_text);
		nextTextButton.setOnClickListener(this);
		helpButton = (Button) findViewById(R.id.main_last_text);
		helpButton.setOnClickListener(this);
		// The next button starts disabled; changeButtonStatus or message 15 enables it once a
		// sentence is recognised or a fetch fails.
		enableButton(nextTextButton, false);
		
		
		
		mBtnRecognize = (ImageButton)this.findViewById(R.id.ButtonRecognize);
		mBtnRecognize.setClickable(true);
		mBtnRecognize.setVisibility(View.VISIBLE);
		mBtnRecognize.setOnClickListener(BtnRecognizeHandle);


		volumeImage=(ImageView)this.findViewById(R.id.ImageViewVolume);
		volumeImage.setClickable(true);
		volumeImage.setVisibility(View.INVISIBLE);
		volumeImage.setOnClickListener(ImageRecognizeHandle);
		
		imageViewAgain=(ImageView)this.findViewById(R.id.ImageViewRecordAgain);
		
		resultTextView = (TextView)this.findViewById(R.id.textResult);

		
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	
	}

	/**
	 * The mode is ignored; the text is shown bold and italic as HTML, so markup in it is rendered,
	 * and a null leaves the previous result in place.
	 */
	private void fillDataNew(String strResults,int mode){
		if(strResults!=null){
			resultTextView.setText(Html.fromHtml("<B><I>"+strResults+"</I></B>"));
		}
		
	}
	
	/**
	 * Builds list rows from a JSON array of objects with "name" and "distance": row 0 is a blank
	 * placeholder, up to five parsed rows follow, padded with blanks to five, and any parse error
	 * leaves whatever was built so far.
	 */
	private void fillData1(String strResults,int mode){
        //字符串拆解后<- 放在listview中
		List<Map<String,Object>> items = new ArrayList<Map<String,Object>>();

		int iLoop,iLoop2;
		for (iLoop=1;iLoop<=1;iLoop++) {
            Map<String,Object> map = new HashMap<String,Object>();
            map.put("ResultIcon",-1);
            map.put("ResultText","");
            map.put("ResultScore","");
            items.add(map);
		}
       if(mode!=MODE_ERROR) {
    	  
		  int iTotalCnt = 0;
          try {
        	  
				JsonReader reader = new JsonReader(new StringReader(strResults));
				
				reader.beginArray();
								
				String tname;				
				
				while (reader.hasNext()) { 
			    	    
					reader.beginObject();
					Map<String,Object> map = new HashMap<String,Object>();
					map.put("ResultIcon",-1);
					
					
					while (reader.hasNext()){
						
						String tagName = reader.nextName();	
						if (tagName.equals("type")) {
							
							reader.nextString();	
							continue;
							
						}
						
						if (tagName.equals("name")) {

							
							tname = reader.nextString();
							mKeyWords = tname;
							map.put("ResultText", tname);
							
							// In domain mode the first name found starts the video search and ends
							// the method, so no rows are shown.
							if(mode==MODE_DOMAIN){
								
								start_correction();
								return;
							}
							
							continue;
							
						}
						if (tagName.equals("distance")) {
							
							map.put("ResultScore",reader.nextString());
							continue;
							
						}

					}
					
					
					items.add(map);
					reader.endObject();
					iTotalCnt = iTotalCnt + 1;
					
					if (iTotalCnt>=5) break;	
				}		
		
				reader.endArray();
	            for (iLoop=iTotalCnt+1;iLoop<=5;iLoop++) {
		            Map<String,Object> map = new HashMap<String,Object>();
		            map.put("ResultIcon",-1);
		            map.put("ResultText","");
		            map.put("ResultScore","");
		            items.add(map);
	            }
				
	
		   }catch(Exception e){
			   
		   }
		          
		 }else{
	            Map<String,Object> map = new HashMap<String,Object>();
	            map.put("ResultIcon", android.R.drawable.ic_delete);
	            map.put("ResultText", strResults);
				map.put("ResultScore","");
	            items.add(map);
				for (iLoop2=2;iLoop2<=5;iLoop2++) {
		            Map<String,Object> map1 = new HashMap<String,Object>();
		            map1.put("ResultIcon",-1);
		            map1.put("ResultText","");
		            map1.put("ResultScore","");
		            items.add(map1);
	            }
		          
		 }   
		 
		 if (mode!=MODE_DOMAIN){	    
            Map<String,Object> map = new HashMap<String,Object>();
            map.put("ResultIcon", android.R.drawable.ic_menu_manage );
            map.put("ResultText", (mode==MODE_ERROR)?"App Name: 未知":("App Name: "+getAppName()));
            map.put("ResultScore","");
			
            Map<String,Object> map2 = new HashMap<String,Object>();
            map2.put("ResultIcon", android.R.drawable.ic_menu_mylocation);
            map2.put("ResultText", (mode==MODE_ERROR)?("Location: 未能定位"):("Location: "+getLocationString()));
            map2.put("ResultScore","");
            

           mListNotes = new  SimpleAdapter(this,
                   items,
                   R.layout.result_row1,
                   new String[]{"ResultIcon","ResultText","ResultScore"},
                   new int[]{R.id.ResultIcon, R.id.ResultText,R.id.ResultScore});
           mListNotes.setViewBinder(new ItemShowViewBinder());
           
    	   //fill data to textbox
            Map<String,Object> map1;
    	    // Index 1 is the first parsed entry, since index 0 is the blank placeholder, so its
    	    // distance is what the text box shows.
    	    map1 = items.get(1);
    	    if (map1!=null) {
    	       resultTextView.setText(Html.fromHtml("<B><I>"+(String)map1.get("ResultScore")+"</I></B>"));   
    	    }   
    	    
	    }	 
		
	}
	
	@Override
	protected void onStop() {
        super.onStop();
        if(logcatHelper!=null)
        logcatHelper.stop();
        // Stops the upload worker whenever the activity leaves the screen; onDestroy stops it
        // again.
        uploadTask.shutdown();
	}
	
	@Override
	protected void onDestroy(){		
		
			// The engine is closed before it is exited, and each failure is only printed, so
			// shutdown goes on to stop logging and uploading either way.
			int ret = mVREngine.mfeClose();
		    if(ret != 0){
		        System.out.println("MFE Engine close failed. Error code is " + ret);
		    }

		    ret = mVREngine.mfeExit();
		    if(ret != 0){
		        System.out.println("MFE Engine exit failed. Error code is " + ret);
		    }
		    
			LogcatHelper.getInstance(this).stop();
			uploadTask.shutdown();
		    super.onDestroy();
		    
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		//setting
		menu.addSubMenu(0, ITEM_SET, 0, getText(R.string.menu_set));
		//用户信息
		menu.addSubMenu(0, ITEM_USERINFO, 2, getText(R.string.menu_userinfo));
		//升级
		menu.addSubMenu(0, ITEM_UPDATE, 2, getText(R.string.menu_update));
		//退出
		menu.addSubMenu(0, ITEM_QUIT, 2, getText(R.string.menu_quit));
		menu.findItem(ITEM_SET).setIcon(R.drawable.ic_menu_manage);
		menu.findItem(ITEM_USERINFO).setIcon(R.drawable.ic_menu_user);
		menu.findItem(ITEM_UPDATE).setIcon(R.drawable.ic_menu_update);
		menu.findItem(ITEM_QUIT).setIcon(R.drawable.ic_menu_quit);
		return true;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		// Handle item selection
		switch (item.getItemId()) {
		case ITEM_SET:
			start_SetActivity();
			break;
		case ITEM_UPDATE:{
			
			// Starts the version update only when one is not already running, so repeated taps do
			// not launch it twice.
			if(!SUS.isVersionUpdateStarted()){
				SUS.AsyncStartVersionUpdate_IgnoreUserSettings(this);
			}
			
			break;
		}
			
		case ITEM_USERINFO:
			displayDialog(getLayoutInflater());
			break;
		case ITEM_QUIT:
			finish();
			break;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Edits the saved user info in a dialog prefilled from UserUtil; saving stores it locally and
	 * uploads it, and the reflection on mShowing decides whether the button press closes the
	 * dialog.
	 */
	private void displayDialog(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.userinfo, null);
		final EditText userNameEditText = (EditText) view.findViewById(R.id.username);
		final EditText ageEditText = (EditText) view.findViewById(R.id.age);		
		final EditText addEditText = (EditText) view.findViewById(R.id.address);
		final RadioGroup genderGroup = (RadioGroup) view.findViewById(R.id.gender);
		final Spinner langSpinner = (Spinner) view.findViewById(R.id.language);

		
		String[] provinces = getResources().getStringArray(R.array.user_home_town);
		final String[] langs = getResources().getStringArray(R.array.user_language_area);
		String[] envs = getResources().getStringArray(R.array.user_test_env);	
		ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, provinces);
		ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, langs);
		ArrayAdapter<String> envAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, envs);
		langSpinner.setAdapter(langAdapter);

		
		UserInfo userInfo = UserUtil.getInstance(this).loadUserInfo();
		if(userInfo!=null){

			userNameEditText.setText(userInfo.getUserName());
			ageEditText.setText(userInfo.getAge()+"");
			
		    ((RadioButton)genderGroup.findViewById(userInfo.getGenderType())).setChecked(true);
		    
		    addEditText.setText(userInfo.getTestAdd());
		    langSpinner.setSelection(userInfo.getLanuageStyleType(),true);

		}
		
		new AlertDialog.Builder(this)  
		.setTitle("用户信息")  
		.setView(view) 
		.setPositiveButton("保存", new DialogInterface.OnClickListener() {  
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String userName =  userNameEditText.getText().toString().trim();
				String age = ageEditText.getText().toString().trim();
				String testAdd = addEditText.getText().toString().trim();
				
				boolean nameCheck = StringUtil.isEmpty(userName);
				boolean ageCheck = StringUtil.isEmpty(age);		
				boolean addCheck = StringUtil.isEmpty(testAdd);
				
				// Only an empty name blocks saving; an empty age is stored as "0" and an empty
				// city as a default text, and the gender and language are taken from the current
				// selections.
				if (!nameCheck) {
	
					UserInfo userInfo = new UserInfo();
					userInfo.setUserName(userName);
					userInfo.setAge(ageCheck?"0":age);
					userInfo.setGenderType(genderGroup.getCheckedRadioButtonId());
					RadioButton rb=(RadioButton)genderGroup.findViewById(genderGroup.getCheckedRadioButtonId()); 
					userInfo.setGender(rb.getText().toString());
					userInfo.setLanuageStyleType(langSpinner.getSelectedItemPosition());
					userInfo.setLanguageStyle(langs[userInfo.getLanuageStyleType()]);
					
					
					userInfo.setTestAdd(addCheck?"默认":testAdd);
					// An empty carrier result, such as when no SIM is read, is stored as a "no SIM
					// card" text.
					String isp = getIsp();
				    isp = "".equals(isp)?"没有sim卡":isp;
				    userInfo.setIsp(isp);
				    userInfo.setPhoneModel(Build.MODEL);
				    String deviceId = AndroidUtil.getInstance(MFE.this).getDeviceId();
				    userInfo.setId(deviceId);
					
					UserUtil.getInstance(MFE.this).saveUser(userInfo);
					
					UploadTask.upLoadUser(MFE.this, mHandler, userInfo, mConfig);
					//关闭dialog; 
					try { 
						  Field field =          
						dialog.getClass().getSuperclass().getDeclaredField("mShowing");        
						field.setAccessible(true); 
						    // 将mShowing变量设为true，使对话框可以关闭        
						 field.set(dialog, true); 
					} catch (Exception e1) {  
						e1.printStackTrace();  
					} 
			
				}else {
	
					try {  
						
						Field field = dialog.getClass() .getSuperclass().getDeclaredField("mShowing");   
						field.setAccessible(true); 
						// 将mShowing变量设为false，使对话框保持显示  
						field.set(dialog, false); 
					} catch (Exception e1) {   
						e1.printStackTrace();
					}
					
					if(nameCheck){ 
	
						Toast.makeText(MFE.this, "用户名不能为空", Toast.LENGTH_LONG).show();
					}else if(ageCheck){

						Toast.makeText(MFE.this, "年龄不能为空", Toast.LENGTH_LONG).show();
					}else if(addCheck){

						Toast.makeText(MFE.this, "所在城市不能为空", Toast.LENGTH_LONG).show();
					}  
				} 
			}                             
		})  
		.setNegativeButton("取消",new DialogInterface.OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {  
				try {  
					  // With no saved user info, cancel ends the whole process, so the app cannot
					  // go on without a profile.
					  UserInfo userInfo = UserUtil.getInstance(MFE.this).loadUserInfo();
					  Field field = dialog.getClass() .getSuperclass().getDeclaredField("mShowing"); 
					  field.setAccessible(true);  
				 // 当userInfo==null时，说明用户未曾填写个人信息，不需要关闭dialog
                      field.set(dialog, userInfo != null);
                    if(userInfo==null) System.exit(0);
				}  catch (Exception e1) { 
					e1.printStackTrace();
				}   
			}                                
			}).show().setOnKeyListener(new DialogInterface.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Consumes the back key so the dialog can only be closed through its buttons.
					return (keyCode == KeyEvent.KEYCODE_BACK);
				}				
			});
	}
	
	/**
	 * Maps the subscriber id's leading digits to a carrier name; a null id or an unmatched prefix
	 * returns an empty string.
	 */
	private String getIsp() {
		  TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
          String imsi = telephonyManager.getSubscriberId();
          String isp = "";
          if ((imsi != null)) {
              if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
                  isp = "中国移动";
              } else if (imsi.startsWith("46001")) {
                  isp = "中国联通";
              } else if (imsi.startsWith("46003")) {
                  isp = "中国电信";
              }
          }
          return isp;
	}
	
	void start_SetActivity() {
		//数值维护
		SetActivity.msgHandle = mHandler;
        Intent intent = new Intent();  
        //指定Class
        intent.setClass(this, SetActivity.class);

		//没有值的时候	         
        final int res = 0x00;   //结果标记       
        //没有结果的
        this.startActivityForResult(intent, res);  
	}

	void clear_log() {
		
		// Deletes plain files directly inside the log directory and leaves subdirectories; a
		// missing directory is reported through a toast, or is silently skipped when the second
		// check fails.
		if (!mConfig.logDirExists()) {
			String text = "日志文件不存在，请检查sd卡。";
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
			return;	
		}
	
		String logDir = mConfig.getLogDir();
	 
    
		File folder = new File(logDir);  // 要删除的文件所在位置
        if (!folder.exists())return;
        
        File[] fs = folder.listFiles();            //获取文件列表

        for (int i = 0; i < fs.length; i++) {    //遍历列表    

            if (!fs[i].isDirectory()) {  //如果不是目录才删除  

                if (fs[i].exists()) {            //如果文件存在  
                    fs[i].delete();              //删除文件 	

                }

            }
        }
		String text = "已经删除所有日志及测试文件。";
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	
	}
	
	void start_LogActivity () {
		
		// The log viewer opens only while log keeping is on in the settings.
		if (!mConfig.isLogKeep()) {
			String nomsg = "请先在设置里开启 Log。";
			Toast.makeText(this, nomsg, Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent();  
        //指定Class
        intent.setClass(this, LogActivity.class);

		//没有值的时候	         
        final int res = 0x00;   //结果标记       
        //没有结果的
        this.startActivityForResult(intent, res);  
	
	}
	
	public void enableButton(View button, boolean enable){
		if(enable){
			button.setEnabled(true);
		}else{
			button.setEnabled(false);
		}
	}
	

	/**
	 * Decides what follows the current sentence. Nothing is done before the first sentence. Once
	 * the current sentence is recognised, totalFinished = earlier overall count + recognised ids,
	 * e.g. 20 + 5 = 25. Reaching mConfig's total ends the study; reaching the task total ends this
	 * round; otherwise the next button is enabled.
	 */
	private void changeButtonStatus(){
		
		enableButton(helpButton, true);
		int finished = reconizeTask.getTaskFinished();
		if(finished>=1){
			Set<String> sentenceIds = reconizeTask.getReconizedSentenceIds();
			List<Sentence> sentences = reconizeTask.getSentences();
			if(sentenceIds.contains(sentences.get(finished-1).getSentenceId())){
				
				int totalFinished = reconizeTask.getTotalFinished()+sentenceIds.size();
				if(totalFinished>=mConfig.getTotalTimes()){
					// Both overloads are set: the boolean marks the study done, which makes the
					// finished dialog offer more study, and the int keeps the overall count.
					reconizeTask.setTotalFinished(true);
					reconizeTask.setTotalFinished(totalFinished);
					showDialog(DIALOG_FINISHED_INFO);
				}else if(reconizeTask.getTaskFinished()>=reconizeTask.getTaskTotal()){
					enableButton(nextTextButton, false);
					reconizeTask.setTotalFinished(totalFinished);	
					// Sleeps a second on the calling thread, here the UI thread, before the
					// round-finished dialog.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					showDialog(DIALOG_FINISHED_INFO);
				}else{
					enableButton(nextTextButton, true);
				}				
			}else{
				enableButton(nextTextButton, false);
			}		
		}
	}
	

    /**
     * Starts one local recording: iFileTag gets a month-day-hour-minute-second stamp, then the
     * trace log, the poster thread and the recorder start in that order, all naming their files
     * from that stamp.
     */
    private void startASR() { 
    	
        try
        {
        	//make log name
        	Calendar cal = Calendar.getInstance();
        	long timeNow = cal.getTimeInMillis();
        	SimpleDateFormat formatter = new SimpleDateFormat("MMdd-HHmmss");
        	iFileTag = formatter.format(timeNow);

        	
        	start_trace();
        	
        	start_post();
            
        	//启动后台扫描线程并连接
            start_scan();

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
	
    
    /**
     * Stops the workers in the reverse roles: the poster is flagged first, then recording, then
     * the trace log; each step catches its own failures inside the called method.
     */
    private void stopASR() {
    	
        try
        {	
        	stop_post();       	
        	stop_scan();
        	stop_trace();

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
	}
	
    private void start_trace() {
    	
		try {
			String logFile = mConfig.getLogDir()+"/trace.htm";
			mConfig.setLogFile(logFile);
            // A new HtmLog per recording is stored in the static log_2, which stop_trace later
            // stops.
            log_2 = new HtmLog(logFile);
    		
            //start_demo
    		if (mConfig.logDirExists() && mConfig.isDataKeep()) {
    			String title = "声音文件路径："+ mConfig.getLogDir()+"/"+iFileTag+".pcm";
    			log_2.start(title);
    		}else {
    			log_2.start("没有保存声音文件");
    			
    		}
    		
    		
		}catch (Exception e) {
			e.printStackTrace();
		}
    	
    }
    
    /**
     * Resets the static waveform buffer to 2048 empty samples before a new recorder thread writes
     * its PCM file under the current tag.
     */
    private void start_scan() {
    	
        try
        {

        	//初始化
        	waveData.values = new short[2048];
        	waveData.len = 0;
        

        	//后台启动循环扫描数据
            recorderInstance = new RecordThread(this, mHandler,mVREngine,mConfig);
            recorderInstance.setRecording(true);
            recorderTh = new Thread(recorderInstance); 
            String strPcmFileName = mConfig.getLogDir()+"/"+iFileTag+".pcm";
            recorderInstance.setFileName(strPcmFileName);
	            					

            recorderTh.start();


            System.out.println("start recorder thread");
            
            //获取音量
            new Thread() {
                public void run() {
                    System.out.println("recordvolume start");
                    while ((recorderInstance != null) && recorderInstance.isRecording()) {
                            try {
                                Thread.sleep(100);  //频率为1:100(ms)
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Message msg = mHandler.obtainMessage(4, Integer.valueOf(0));         
                            mHandler.sendMessage(msg);                 
                    }                 
                }
            }.start();
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void start_post() {
    	
        try
        {
        	// Only flags a still-running previous poster to stop and does not wait for it, so two
        	// posters can briefly overlap; the callback list is cleared first for the new session.
        	backDataList.clear();                      		
        	if(posterInstance != null && posterTh != null && posterInstance.isAlived){
        		posterInstance.isAlived = false;        		        		
        	}
        	
        	posterInstance = new PostThread(mHandler,this,mConfig);
            //后台启动http监听线程
            posterTh = new Thread(posterInstance);
            
            String strDatFileName =  mConfig.getLogDir()+"/"+iFileTag+".dat";
            posterInstance.setFileName(strDatFileName);
           
            posterTh.start();

            
            System.out.println("start poster thread");
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }   
    }
    
    private void stop_post() {
    	
        try
        {
    		// A poster still running with send status 1 gets status 3 before its alive flag is
    		// cleared.
    		if (posterInstance.isAlived) { 
    			if (posterInstance.sendStatus == 1) {
    				posterInstance.sendStatus = 3;
    			}

    			posterInstance.isAlived = false;
    	    }
        } catch(Exception e) {
            e.printStackTrace();
        }       		
    }
    
    private void stop_scan() {
    	
        try
        {
        	recorderInstance.setRecording(false);



        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    
    private void stop_trace() {
    	
        try
        {
        	log_2.stop();


        } catch(Exception e) {
            e.printStackTrace();
        }
    }
	
    RecordThread recorderInstance = null;
    Thread recorderTh;
    PostThread posterInstance = null;
    Thread posterTh;
	
	/**
	 * Reads the recorder's volume only while it is recording and clamps it to 0..13, e.g. 17 → 13;
	 * with no recorder it draws frame 0.
	 */
	private void recognize_volume_callback(){
		try {
			int v = 0;
			if((recorderInstance != null) && recorderInstance.isRecording()){
				v = recorderInstance.mVolume;
			}
			
			if(v>13)v = 13;
			if(v<0)v = 0;
						
			if(!mRecordingFinished){
				volumeImage.setImageResource(ID_VOLUME[v]);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}  
               
    }
	
	/*
	 * 根据关键词发起视频搜索请求
	 */
	private void start_correction() {
		
		// Runs on a worker thread because getHtmlContent makes a blocking network call; an empty
		// keyword skips the request.
		new Thread() {
            public void run() {
            	
       	    	String asrFixIp = mConfig.getAsrFixIP();
             
            	if (mKeyWords.length()>0){
                	// The keyword is URL-encoded with the platform default encoding.
                	String search = "http://"+asrFixIp+"/tv/1.1/video/search?name="+URLEncoder.encode(mKeyWords);
                 	
             		getHtmlContent(search);             		
            	}

            }
        }.start();   
 		
	}
	
	private void getHtmlContent(String httpUrl) {    
	
		HttpGet request = new HttpGet(httpUrl);	  
		
		// Connect timeout of 3 s and read timeout of 5 s; a timeout surfaces as an IOException and
		// so as message 8.
		int timeoutConnection = 3000;  	            
        int timeoutSocket = 5000;
                 
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	     	    
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		if (Proxy.getDefaultHost() != null){
			httpClient.getParams().setParameter("http.route.default-proxy", 
				new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort()));
		}
		
		   
	    try {      
	        HttpResponse httpResponse = httpClient.execute(request);     
	        
	        // Only status 200 posts the body as message 7; any other status posts nothing, so the
	        // UI is left waiting.
	        if (httpResponse.getStatusLine().getStatusCode() == 200) {     
	            Message msg = mHandler.obtainMessage(7, EntityUtils.toString(httpResponse.getEntity()));         
	            mHandler.sendMessage(msg);
	        }
	               
	    } catch (ClientProtocolException e) {               
	       e.printStackTrace(); 
           Message msg = mHandler.obtainMessage(8, e.getMessage());         
           mHandler.sendMessage(msg);
	    } catch (IOException e) {
	       e.printStackTrace();
           Message msg = mHandler.obtainMessage(8, e.getMessage());         
           mHandler.sendMessage(msg);
	    } finally {
	       // Shuts the client's connection manager on every path, since this method builds a new
	       // client for each call.
	       httpClient.getConnectionManager().shutdown();
	    }
		
	}
	
    /**
     * Switches the screen to recording state, then starts either the inherited listener or, on the
     * local path, clears the result, vibrates for 50 ms, starts the workers and disables both
     * buttons until a result arrives.
     */
    private View.OnClickListener BtnRecognizeHandle = new View.OnClickListener(){  
		
		public void onClick(View v)  { 
			Log.i(TAG,"mBtnRecognize was clicked!");
			imageViewAgain.setVisibility(View.GONE);
				
			volumeImage.setImageResource(ID_VOLUME[0]);       				
				
			mBtnRecognize.setVisibility(View.INVISIBLE);
	
			volumeImage.setVisibility(View.VISIBLE);
			
			if(isSdk){
				startListen();
			}else{

				resultTextView.setText("");

				vibrate(50);  //震动
				startASR();
	
				enableButton(helpButton, false);
				enableButton(nextTextButton, false);
				
			}


		}  
        
	};  
	 
	/**
	 * Tapping the volume image ends recording: the inherited abort flag is set on the SDK path,
	 * and the static RecordThread.isTails is set on both paths.
	 */
	private View.OnClickListener ImageRecognizeHandle = new View.OnClickListener(){  
		public void onClick(View v)  {
			if(isSdk){
				mFlagAbortRecoding = true;
			}
            Log.i(TAG,"mImageRecognize was clicked!");
            RecordThread.isTails = true;
			mBtnRecognize.setVisibility(View.VISIBLE);
			volumeImage.clearAnimation();
			
			volumeImage.setVisibility(View.INVISIBLE);
          
		}  
        
	};

	/**
	 * Shared listener for the help and next buttons; the help dialog views are inflated on every
	 * click, but only the help case uses them.
	 */
	@Override
	public void onClick(View v) {
		LayoutInflater inflater = getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View infoView = inflater.inflate(R.layout.info_help, null);
		
		TextView titleTextView = (TextView) infoView.findViewById(R.id.info_title);
		TextView infoTextView = (TextView) infoView.findViewById(R.id.info_title_content);
		
		
		TextView contactTitle = (TextView) infoView.findViewById(R.id.info_contactus);
		TextView contectContent = (TextView) infoView.findViewById(R.id.info_contactus_content);
		
		switch(v.getId()){
		
		case R.id.main_last_text:		
			showTestInfo(builder, infoView, titleTextView, infoTextView,
					contactTitle, contectContent);
			break;
			
		// Next clears the old result and loads the following sentence, either cached or fetched.
		case R.id.main_next_text:
			imageViewAgain.setVisibility(View.GONE);
			resultTextView.setText("");
			if(reconizeTask!=null){
		    getRandomText();
			}
			Log.i("finished", reconizeTask.getTaskFinished()+"");
			break;
		}
		
			
	}

	@SuppressWarnings("deprecation")
	private void showTestInfo(AlertDialog.Builder builder, View infoView,
			TextView titleTextView, TextView infoTextView,
			TextView contactTitle, TextView contectContent) {
		titleTextView.setText(R.string.info_help_title);
		infoTextView.setText(Html.fromHtml(getString(R.string.info_help_content)));
		titleTextView.setText(Html.fromHtml(getString(R.string.info_help_title)));
		contactTitle.setText(getString(R.string.info_help_contactus));
		contectContent.setText(Html.fromHtml(getString(R.string.info_help_contactus_content)));
		builder.setView(infoView).setNegativeButton("返回",null);
		builder.show();
	}
	
	
	/**
	 * Android builds each dialog id once and reuses it on later showDialog calls, so the score
	 * text below reflects the task at the first showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		LayoutInflater inflater = getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View infoView;
		
		switch(id){
		
		case DIALOG_MORE_TEST:
			infoView = inflater.inflate(R.layout.info_more_test, null);			
			builder.setView(infoView);			
			TextView infoTitleText = (TextView) infoView .findViewById(R.id.info_more_test_title);
			TextView infoContentTextView = (TextView) infoView .findViewById(R.id.info_more_test_content);
			infoTitleText.setText(Html.fromHtml(getString(R.string.info_more_test_title)));
			infoContentTextView.setText(Html.fromHtml(getString(R.string.info_more_test_content)));
			builder.setPositiveButton("进入更多学习", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					beginMoreTest();					
				}
			});		
			break;
			
		case DIALOG_FINISHED_INFO:				
			infoView = inflater.inflate(R.layout.info_task_finished, null);			
			builder.setView(infoView);			
			TextView titleText = (TextView) infoView.findViewById(R.id.info_finished_title);
			TextView infoText = (TextView) infoView.findViewById(R.id.info_finished);
			
			TextView comText = (TextView) infoView.findViewById(R.id.info_finished_com);
			TextView scoreView  = (TextView) infoView.findViewById(R.id.info_finished_score);
			
			titleText.setText(getString(R.string.info_main_finished_title));
			infoText.setText(Html.fromHtml(String.format(getString(R.string.info_main_finished), reconizeTask.getTaskFinished())));
			int avgScore = 0;
			int resId;
			// Integer average over sentences shown, e.g. 255 / 3 = 85; with none shown it stays 0
			// and falls to the debug text.
			if(reconizeTask.getTaskFinished()>0){
				avgScore = reconizeTask.getSumScore()/reconizeTask.getTaskFinished();
			}
			// Bands: 90 and up is level 1, 70–89 level 2, 50–69 level 3, 30–49 level 4, 1–29 level
			// 5, and 0 or less the debug text.
			if(avgScore>=90){
				resId = R.string.info_main_test_result_leve1;
			}else if(avgScore>=70){
				resId = R.string.info_main_test_result_leve2;
			}else if(avgScore>=50){
				resId = R.string.info_main_test_result_leve3;
			}else if(avgScore>=30){
				resId = R.string.info_main_test_result_leve4;
			}else if(avgScore<30&&avgScore>0){
				resId = R.string.info_main_test_result_leve5;
			}else{
				resId = R.string.info_main_test_result_debug;
			}
			scoreView.setText(avgScore+"分");
			Log.e(TAG, "avgScore is:"+avgScore+",resId is:"+resId);
			comText.setText(Html.fromHtml(getString(resId)));
			
			
			
			// When the overall study is complete the button offers more study; otherwise it
			// returns to the net type screen and closes this one.
			builder.setPositiveButton(reconizeTask.isTotalFinished()?"更多学习":"继续学习", new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//跳转到更多学习界面					
                    if(reconizeTask.isTotalFinished()){
                    	showDialog(DIALOG_MORE_TEST);
                    }else{
						
						Intent intent = new Intent(MFE.this,NetTypeActivity.class);
						startActivity(intent);
						finish();
                    }
				}
			}).setNegativeButton("退出应用", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					MFE.this.finish();			
				}				
			});	
			break;
		}

		return builder.create();
	}
	
	private void beginMoreTest(){

		initMoreTask();
	
	}
	
	/**
	 * Replaces the task with an open-ended "extra500" task that keeps only the test environment;
	 * with a total of Integer.MAX_VALUE only the overall count in changeButtonStatus can end it,
	 * and the counter shows the finished count alone.
	 */
	private void initMoreTask() {
		String testEnv = reconizeTask.getTextEnv();
		reconizeTask = new ReconizeTask();
		reconizeTask.setTaskType("extra500");
		reconizeTask.setTextEnv(testEnv);
		reconizeTask.setTaskTotal(Integer.MAX_VALUE);
		int nettype = AndroidUtil.getNetType(this);	
		switch(nettype){
		case  ConnectivityManager.TYPE_MOBILE:
			reconizeTask.setNetType("2G/3G");
			break;
			
		case ConnectivityManager.TYPE_WIFI:
			reconizeTask.setNetType("Wifi");
			break;
			
		default:
			break;				
		}		
		getRandomText();
	}

	private long exitTime = 0;	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
        // A second back press within 2 s exits, e.g. presses 1.5 s apart quit the process, while
        // 2.5 s apart only shows the toast again and restarts the window.
        if ((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getAction() == KeyEvent.ACTION_DOWN))  {  
            if((System.currentTimeMillis()-exitTime) > 2000){  
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();                                
                exitTime = System.currentTimeMillis();   
            } else {
                finish();
                System.exit(0);
            }
            return true;   
        }
        return super.onKeyDown(keyCode, event);
	}
	

}
