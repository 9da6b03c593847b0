/*
 * Single-method callback carrying an integer event code and untyped data.
 */
package com.ixletra.xyimaging.xyscan.imageview;

public interface BasicCallBack {
	void callBack(int event, Object data);
}
