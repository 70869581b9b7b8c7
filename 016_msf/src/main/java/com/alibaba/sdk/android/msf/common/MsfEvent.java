/*
 * Integer constants; the REQ_ values serve as startActivityForResult request codes, as
 * GridViewAdapter uses REQ_PIC and REQ_IMG, so each must stay distinct for results to be told
 * apart.
 */
package com.alibaba.sdk.android.msf.common;

/*
  MSF提供通讯消息定义
 */
public final class MsfEvent {

    //  splash
    public final static int SPLASHTASK = 8084001;
    // location
    public final static int LOCATIONONCE = 8085001;


    /*
     * onActivity类
     */
	public final static int REQ_FACE = 2000;
	public final static int REQ_PIC = 2001;
	public final static int REQ_IMG = 2002;
	public final static int REQ_NOCODE = 2003;
    public final static int REQ_SKILL = 2004;

	public final static int REQ_UPIMG = 2005;


    public final static int REQ_VERIFY = 2100;


    public final static int REQ_HEARTBEAT = 3000;

}
