/* Stand-in for the TBS analytics SDK: control types. */
package com.taobao.statistic;

public enum CT {
    Button
}
