/*
 * Single-method contract; implementers define what dispose does.
 */
package com.ixletra.xyimaging.xyscan.imageview;

public interface IDisposable {
	void dispose();
}
