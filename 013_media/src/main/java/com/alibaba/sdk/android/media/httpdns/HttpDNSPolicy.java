/*
 * Counts failure events by type and decides when HTTPDNS lookups should stop. callbackDownGrading
 * adds one event for a Type index. isNeedDownGrading compares the sum of three of those counters
 * against Max_Down_Grading_Num. All three methods synchronize on the class, so counts stay
 * consistent across threads.
 */
package com.alibaba.sdk.android.media.httpdns;

/**
 * httpdns服务降级策略
 */
public class HttpDNSPolicy {
	/**
	 * 降级类型
	 */
    public static class Type {
    	/**
    	 * 代理错误
    	 */
        public static final int HTTP_PROXY = 0;
        /**
         * ssl错误
         */
        public static final int HTTP_SSL = 1;
        /**
         * 查询出来ip列表为空
         */
        public static final int IP_EMPTY = 2;
        /**
         * SDK异常
         */
        public static final int SDK_EXCEPTION = 3;
        /**
         * http异常
         */
        public static final int HTTP_EXCEPTION = 4;
        /**
         * http code 3xx 4xx 5xx
         */
        public static final int CODE_3X4X5X = 5;
        /**
         * 未知异常
         */
        public static final int UNKOWN = 6;
    }

    /**
     * 最大降级次数
     */
    static int Max_Down_Grading_Num = 10;
    static int Down_Grading_Count = 0;
    static boolean expiredIpEnable = false;
    /**
     * One counter per Type constant, indexed 0 to 6. Any other event value throws
     * ArrayIndexOutOfBoundsException.
     */
    static int[] Array_Down_Grading = new int[7];

    static {
        for (int i = 0; i < Array_Down_Grading.length; i++) {
            Array_Down_Grading[i] = 0;
        }
    }

    static synchronized boolean isNeedDownGrading() {
        return totalDownGradingNum() > Max_Down_Grading_Num;
    }

    static synchronized void callbackDownGrading(int event) {
        // Each counter stops one above the limit. With the default limit of 10, a count of 10
        // becomes 11 and then stays at 11.
        if (Array_Down_Grading[event] <= Max_Down_Grading_Num) {
            ++Array_Down_Grading[event];
        }
    }

    static synchronized int totalDownGradingNum() {
        // Only HTTP exceptions, 3xx/4xx/5xx codes and unknown errors count toward downgrading. For
        // example, 4 + 4 + 3 = 11 exceeds 10. Proxy, SSL, empty-IP and SDK counts are recorded but
        // never summed.
        return Array_Down_Grading[Type.HTTP_EXCEPTION] + Array_Down_Grading[Type.CODE_3X4X5X] + Array_Down_Grading[Type.UNKOWN];
    }

}
