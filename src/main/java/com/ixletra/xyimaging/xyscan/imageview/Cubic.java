/*
 * Cubic easing curves where end is the change added to start, so each curve reaches start + end at
 * time = duration.
 */
package com.ixletra.xyimaging.xyscan.imageview;

public class Cubic implements Easing
{
	@Override
	public double easeOut(double time, double start, double end, double duration)
	{
		time /= duration;
		time -= 1;
		return end*(time*time*time + 1) + start;
	}

	@Override
	public double easeIn(double time, double start, double end, double duration)
	{
		time /= duration;
		return end*time*time*time + start;
	}
	
	@Override
	public double easeInOut(double time, double start, double end, double duration)
	{
		// At the midpoint time becomes 1, takes the second branch, and returns start + end/2.
		time /= (duration/2);
		if (time < 1)
			return end/2*time*time*time + start;
		time -= 2;
		return end/2*(time*time*time + 2) + start;
	}
}
