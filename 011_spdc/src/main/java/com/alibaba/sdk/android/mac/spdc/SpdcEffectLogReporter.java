/*
 * Aggregates per-host request counts and response times in a static map and sends them as UT
 * custom hits through the tracker named aliyun_dpa. commit records one sample and may flush early;
 * report drains the map, sending one hit per host. A timer also runs report 15 seconds after the
 * class loads and every 30 seconds after that. Both methods synchronize on the class, so the timer
 * thread and callers do not interleave on logMap and totCount.
 */
package com.alibaba.sdk.android.mac.spdc;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.mac.spdu.SpduLog;
import com.alibaba.sdk.android.ut.UserTrackerService;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTTracker;
import com.ut.mini.internal.UTOriginalCustomHitBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SpdcEffectLogReporter {
	private static final String TAG="SPDU_effectLog";
	
	private static final String CAS_RQ_CNT_KEY="casRqCnt";
	private static final String CAS_RQ_HOST_KEY="casRqHost";
	private static final String CAS_VER_KEY="casVer";
	private static final String CAS_RQ_AVER_RT_KEY="casRqAverRt";
	private static final String CAS_REQUEST_LOG_KEY="CAS_REQUEST_LOG";
	
	private static final String SDKNAME="CAS-ANDROID";
	private static final String SDKVERSION="1.3.1";
	
	private static final int effectEventId=3005;
	private static final int operDataEventId=66681;
	
	/**
	 * Sum and count per host; the average is integer division. For example, samples 100, 150 and
	 * 101 give a total of 351 and an average of "117". Every entry has a count of at least 1,
	 * because commit creates it and adds a sample at once.
	 */
	private static class EffectLog{
		private int cnt;
		private long casTotalRt;
		
		public void addNewRequestRt(long rt){
			cnt++;
			casTotalRt+=rt; 
		}
		
		public String getCntStr(){
			return String.valueOf(cnt);
		}
		
		public String getAvergeRtStr(){
			return String.valueOf(casTotalRt/cnt);
		}
	}
	
	/**
	 * Keyed by host; it is touched only inside the synchronized static methods.
	 */
	private static Map<String,EffectLog> logMap= new HashMap<String,EffectLog>();
	
	/**
	 * Number of commits since the last report, across all hosts.
	 */
	private static int totCount=0;
	private static boolean hasReportOperData=false;
	
	static{
		// Created in the static initializer, so the schedule starts the first time the class is
		// used.
		Timer timer= new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				SpduLog.Logd(TAG, "[run] - arrived report time");
				SpdcEffectLogReporter.report();
			}
			
		},15*1000, 30*1000);
	}
	
	
	public synchronized static void commit(String host, long rt){
		
		EffectLog current=logMap.get(host);
		if(current!=null){
			current.addNewRequestRt(rt);
		}
		else{
			current=new EffectLog();
			current.addNewRequestRt(rt);
			logMap.put(host, current);
		}
		totCount++;
		
		
		// Without a UT service, samples pile up until the 201st commit, which clears them unsent.
		if(AlibabaSDK.getService(UserTrackerService.class)==null){
			SpduLog.Logd(TAG, "[report] - UT service is Null");
			if(totCount>200){
				logMap.clear();
				totCount=0;
			}
			return;
		}
		
		// Sends a single operational hit with id 66681 once a tracker exists; the flag then stays
		// true.
		if(!hasReportOperData){
			UTTracker reportTracker=UTAnalytics.getInstance().getTracker("aliyun_dpa");
			if(reportTracker != null){
				hasReportOperData=true;
				UTOriginalCustomHitBuilder oBuilder = new UTOriginalCustomHitBuilder("", operDataEventId, SDKNAME, SDKVERSION, null, null);
				reportTracker.send(oBuilder.build());
			}
		}
		// Flushes early on the 33rd commit since the last report.
		if(totCount>32){
			report();
			SpduLog.Logd(TAG, "[report] - UT: reported");
		}
	}
	
	/**
	 * Each entry is removed before its hit is built, so a null tracker still empties the map and
	 * the data is dropped. The hit carries count, host, average and SDK version, and totCount then
	 * resets to 0.
	 */
	public synchronized static void report(){
		
		UTTracker reportTracker=UTAnalytics.getInstance().getTracker("aliyun_dpa");
		Iterator<Map.Entry<String, EffectLog>> iter = logMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, EffectLog> entry = iter.next();
			String host= entry.getKey();
			EffectLog log=entry.getValue();
			
			iter.remove();
			
			
			Map<String, String> kv= new HashMap<String,String>();
			kv.put(CAS_RQ_CNT_KEY, log.getCntStr());
			kv.put(CAS_RQ_HOST_KEY, host);
			kv.put(CAS_RQ_AVER_RT_KEY, log.getAvergeRtStr());
			kv.put(CAS_VER_KEY, SDKVERSION);
			
			if(reportTracker != null){
				// The app id is null until SpdcClient.open first obtains a token.
				UTOriginalCustomHitBuilder oBuilder = new UTOriginalCustomHitBuilder("", effectEventId, CAS_REQUEST_LOG_KEY, SpdcClient.getAppId(), null, kv);
				reportTracker.send(oBuilder.build());
			}
		}
		totCount=0;
	}


}
