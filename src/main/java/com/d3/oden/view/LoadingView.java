/*
 * Overlay that plays the loading animation on its own thread. start() first stops any running
 * thread, then resets the frame counter and launches a LoadingRunnable. stop() sets run to 2 and
 * spins until that thread has exited. The run field is shared with the thread: 0 means idle, 1
 * animating, 2 stop requested.
 */
package com.d3.oden.view;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.View;

import com.allelia.lib.render.TextOverlayView;

/**
 * ローディング画面
 *
 */
public class LoadingView extends TextOverlayView {
	

	private Thread thread = null;
	volatile int run = 0;
	float pos = 60;	
	private long lastFrameTime = 60;
	int frame = 0;
	
	public LoadingView(Context context) {
		super(context);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
	}
	
	/**
	 * frameを待機する。
	 * @param totalFrameMillis
	 */
	final void throttleFrame(long totalFrameMillis)
	{
		long curTime = System.currentTimeMillis();
		if (lastFrameTime > curTime || (curTime - lastFrameTime) > 100) {
			// 前回時刻が未来、または100msより前なら現在時刻に合わせる
			lastFrameTime = curTime;
		}
		
		// Busy-waits instead of sleeping until totalFrameMillis have passed since the base time.
		// For example, base 1000 with 60 returns at 1060 or later.
		while (System.currentTimeMillis() < lastFrameTime + totalFrameMillis) {
			// Do nothing
		}
		lastFrameTime = System.currentTimeMillis();
	}
	
	public void start()
	{
		stop();
		frame = 0;
		run = 1;
		thread = new Thread(new LoadingRunnable(this));
		setVisibility(View.VISIBLE);
		thread.start();
	}

	public void stop()
	{
		if (thread != null) {
			run = 2;
			while(thread.isAlive()){
				
			}//スレッドの終了待ち
			thread = null;
		}
	}

	public int getRun()
	{
		return run;
	}
	
	public void setPos(float pos)
	{
		this.pos = pos;
	}
}
