/*
 * Holds the default field values for speech-service requests and turns them into form pairs. Each
 * instance captures the device model, the device id and the current time when it is created.
 * Callers such as LasfClient.asr set uid, pidx, ixid and over on the object before calling
 * toFormParams. toURIStr returns the same values as one URL-encoded string, without dev.
 */
package com.lenovo.lasf.speech.net;

import android.os.Build;
import android.provider.Settings;

import com.lenovo.lasf.TheApplication;
import com.lenovo.lasf.speech.LasfConstant;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class PostParam {
	/**
	 * Manufacturer and device name joined by "_".
	 */
	public String dtp = Build.MANUFACTURER + "_" + Build.DEVICE;
	public String ver = "1.0.0";
	/**
	 * Read from secure settings at construction, so TheApplication must already have an instance
	 * when a PostParam is created.
	 */
	public String did = getDeviceId();
	public long uid = 0;
	/**
	 * stm and key each read the clock separately at construction, so they can differ by a
	 * millisecond; key here is only the time in milliseconds as text.
	 */
	public long stm = System.currentTimeMillis();
	public String key = System.currentTimeMillis() + "";
	public String ssm = "true";
	public String vdm = "all";
	public String rvr = "";
	public String sce = "cmd";
	public String ntt= "wifi";
	public String aue = "speex-wb;7";
	public String auf= "audio/L16;rate=16000";
	public String app = "cn.nornetro.app.sdk";
	/**
	 * pidx starts at 1, the value LasfClient.asr treats as the first packet, and over stays 0
	 * until the last packet.
	 */
	public long ixid = 0;
	public long pidx = 1;
	public long over = 0;
	public long rsts = 0;
	public long spts = 0;
	public long fpts = 0;
	public long cpts = 0;
	public long lrts = 0;
	/**
	 * dev is the only field that toFormParams emits and toURIStr does not.
	 */
	public String dev = LasfConstant.LASF_DEV;
	
	/**
	 * Encodes 22 fields in a fixed order as UTF-8 form text, e.g. "dtp=...&ver=1.0.0&...&lrts=0".
	 */
	public String toURIStr() {
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
        formparams.add(new BasicNameValuePair("dtp", dtp));
        formparams.add(new BasicNameValuePair("ver", ver));
        formparams.add(new BasicNameValuePair("did", did));
        formparams.add(new BasicNameValuePair("uid", uid + ""));
        formparams.add(new BasicNameValuePair("stm", stm + ""));
        formparams.add(new BasicNameValuePair("key", key));
        formparams.add(new BasicNameValuePair("ssm", ssm));
        formparams.add(new BasicNameValuePair("vdm", vdm));
        formparams.add(new BasicNameValuePair("rvr", rvr));
        formparams.add(new BasicNameValuePair("sce", sce));
        formparams.add(new BasicNameValuePair("ntt", ntt));
        formparams.add(new BasicNameValuePair("aue", aue));
        formparams.add(new BasicNameValuePair("auf", auf));
        formparams.add(new BasicNameValuePair("app", app));
        formparams.add(new BasicNameValuePair("ixid", Long.toString(ixid)));
        formparams.add(new BasicNameValuePair("pidx", Long.toString(pidx))); 
        formparams.add(new BasicNameValuePair("over", Long.toString(over)));  
        formparams.add(new BasicNameValuePair("rsts", Long.toString(rsts)));
        formparams.add(new BasicNameValuePair("spts", Long.toString(spts)));
        formparams.add(new BasicNameValuePair("fpts", Long.toString(fpts)));
        formparams.add(new BasicNameValuePair("cpts", Long.toString(cpts)));
        formparams.add(new BasicNameValuePair("lrts", Long.toString(lrts)));
        
        return URLEncodedUtils.format(formparams, "UTF-8");
	}
	
	/**
	 * Returns a new mutable list of 23 pairs with dev first, so callers can append extra pairs
	 * before encoding it.
	 */
	public List<NameValuePair> toFormParams() {
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("dev", dev));
		formparams.add(new BasicNameValuePair("dtp", dtp));
        formparams.add(new BasicNameValuePair("ver", ver));
        formparams.add(new BasicNameValuePair("did", did));
        formparams.add(new BasicNameValuePair("uid", uid + ""));
        formparams.add(new BasicNameValuePair("stm", stm + ""));
        formparams.add(new BasicNameValuePair("key", key));
        formparams.add(new BasicNameValuePair("ssm", ssm));
        formparams.add(new BasicNameValuePair("vdm", vdm));
        formparams.add(new BasicNameValuePair("rvr", rvr));
        formparams.add(new BasicNameValuePair("sce", sce));
        formparams.add(new BasicNameValuePair("ntt", ntt));
        formparams.add(new BasicNameValuePair("aue", aue));
        formparams.add(new BasicNameValuePair("auf", auf));
        formparams.add(new BasicNameValuePair("app", app));
        formparams.add(new BasicNameValuePair("ixid", Long.toString(ixid)));
        formparams.add(new BasicNameValuePair("pidx", Long.toString(pidx))); 
        formparams.add(new BasicNameValuePair("over", Long.toString(over)));  
        formparams.add(new BasicNameValuePair("rsts", Long.toString(rsts)));
        formparams.add(new BasicNameValuePair("spts", Long.toString(spts)));
        formparams.add(new BasicNameValuePair("fpts", Long.toString(fpts)));
        formparams.add(new BasicNameValuePair("cpts", Long.toString(cpts)));
        formparams.add(new BasicNameValuePair("lrts", Long.toString(lrts)));
     
		return formparams;
	}
	
	/**
	 * Same ANDROID_ID lookup as LasfClient.getDeviceId.
	 */
	private String getDeviceId()
    {
		return Settings.Secure.getString(TheApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID); 
    }
}
