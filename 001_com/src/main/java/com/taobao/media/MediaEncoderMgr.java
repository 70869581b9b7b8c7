/*
 * Wraps one shared MediaEncoder in static calls. Each Init overload forwards its arguments to the
 * encoder and then marks the manager as initialised. The two encode calls only reach the encoder
 * between an Init and a Finish; at any other time they return -1. InputSamples and mergeMp4Files
 * do not check the flag and always forward.
 */
package com.taobao.media;

public class MediaEncoderMgr{

	private static MediaEncoder _instance = new MediaEncoder();
	private static boolean isInited = false;
	
	public synchronized static int Init(String OutputPath,long samRate,long channels,long bitsPerSample,int width,int height,int csp,int framerate)
	{
		int ret = getInstance().Init(OutputPath, samRate, channels, bitsPerSample, width, height, csp, framerate);
		// The flag is set whatever ret holds, so frames are passed on even when the encoder's Init
		// reported a failure code.
		isInited = true;
		return ret;
	}
	public synchronized static int Init(String OutputPath, long samRate, long channels, long bitsPerSample, int width, int height,int csp,int framerate,int quality)
	{
		int ret = getInstance().InitWithQuality(OutputPath, samRate, channels, bitsPerSample, width, height, csp, framerate,quality);
		isInited = true;
		return ret;
	}
	public synchronized static int Init(String OutputPath, long samRate, long channels, long bitsPerSample, int width, int height,int csp,int framerate,int quality,boolean clipping,int degree)
	{
		int ret = getInstance().InitWithClip(OutputPath, samRate, channels, bitsPerSample, width, height, csp, framerate,quality,clipping,degree);
		isInited = true;
		return ret;
	}
	public static long InputSamples()
	{
		return getInstance().InputSamples();
	}
	public static int EncodeVideoFrame(byte[] buf,long timestamp)
	{
		if(isInited)
		{
			return getInstance().EncodeVideoFrame(buf, timestamp);
		}else
		{
			// -1 is returned before any Init, and again after Finish, without touching the
			// encoder.
			return -1;
		}
	}
	public static int EncodeAudioFrame(byte[] buf,long samCount,long timestamp)
	{
		if(isInited)
		{
			return getInstance().EncodeAudioFrame(buf,samCount,timestamp);
		}else
		{
			return -1;
		}
	}
	public static int mergeMp4Files(String[] inMp4Files, String outMp4File)
	{
		return getInstance().mergeMp4Files(inMp4Files, outMp4File);
	}
	public synchronized static int Finish()
	{
		if(isInited)
		{
			// The flag is cleared before the encoder's Finish runs, so later encode calls get -1.
			// A second Finish skips the encoder and still returns 0.
			isInited=false;
			getInstance().Finish();
		}
		return 0;
	}
	public static MediaEncoder getInstance() {
		return _instance;
	}

}
