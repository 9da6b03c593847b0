/*
 * Easing-curve contract that maps elapsed time over a duration to an interpolated value.
 */
package com.ixletra.xyimaging.xyscan.imageview;

public interface Easing
{
	double easeOut(double time, double start, double end, double duration);
	double easeIn(double time, double start, double end, double duration);
	double easeInOut(double time, double start, double end, double duration);
}
