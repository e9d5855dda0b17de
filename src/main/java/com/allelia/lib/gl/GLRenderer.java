/*
 * Connects Android touch and key input to a GLSurfaceView render loop and a GLRendererListener.
 * onTouch and onKey turn each MotionEvent or KeyEvent into an InputEvent copy and push it into a
 * synchronized queue. onDrawFrame, on the GL thread, paces frames, takes at most one queued event
 * per frame, builds a repeating long-press event while a press is held and nothing is queued, and
 * passes the event or null to drawWithEvent. reset and discardImages release the textures in
 * view.imageCache using the GL10 saved by onSurfaceCreated.
 */
package com.allelia.lib.gl;

import android.app.KeyguardManager;
import android.opengl.GLU;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import com.allelia.lib.core.ContextException;
import com.allelia.lib.core.GameConfig;
import com.allelia.lib.core.ScreenInfo;
import com.allelia.lib.render.SpriteTexture;
import com.allelia.lib.util.Log2;

// OpenGL 描画クラス
class GLRenderer implements android.opengl.GLSurfaceView.Renderer, View.OnTouchListener, View.OnKeyListener {
	
	/**
	 * Filled by onTouch and onKey and drained one entry per frame by onDrawFrame, so a
	 * synchronized list is used across those callback threads.
	 */
	private List<InputEvent> pendingEvents = null;
    private long downTime = 0;
    private long lastFrameTime = 0;
    private long lastKeyTime = 0;
    private boolean touchDown = false;
	private GL10 gl = null;
	/**
	 * The last dequeued event, without the flags onKey adds, kept so a held press can be replayed
	 * each frame as a long press.
	 */
	private InputEvent holdEvent = null;
	private InputEvent keyEvent = null;
	private InputEvent touchEvent = null;
	private GLRendererListener listener = null;
	private int frameCount;
	final GLView view;
	private KeyguardManager keyguard = null;

	/**
	 * frameCount starts at 1 and lastFrameTime at construction time, so the first pacing wait
	 * comes after getFrameCheckCount() frames.
	 */
	GLRenderer(GLView view, GLRendererListener listener) {
		this.view = view;
		pendingEvents = Collections.synchronizedList(new LinkedList<>());
		touchDown = false;
		downTime = 0;
		lastKeyTime = 0;
		lastFrameTime = System.currentTimeMillis();
		frameCount = 1;
		touchEvent = new InputEvent();
		keyEvent = new InputEvent();
		this.listener = listener;

		try {
			// If the context is unavailable, keyguard stays null and onDrawFrame takes its first
			// branch, pacing and dispatching every frame without a lock-screen check.
			keyguard = (KeyguardManager) ScreenInfo.getContext().getSystemService("keyguard");
		} catch ( ContextException error ) {
			keyguard = null;
		}
	}

	/**
	 * Clears queued input and the two reusable events, then releases every cached texture with the
	 * saved GL10 before emptying the cache; null cache entries are skipped.
	 */
	final void reset() {
		if ( !pendingEvents.isEmpty() ) {
			pendingEvents.clear();
		}
		touchDown = false;
		touchEvent.reset();
		keyEvent.reset();

		if ( !view.imageCache.isEmpty() ) {
			Iterator iter = view.imageCache.values().iterator();
			for ( ; iter.hasNext(); ) {
				SpriteTexture spriteTexture = (SpriteTexture)iter.next();
				if ( spriteTexture != null ) {
					spriteTexture.release(gl);
				}
			}
			view.imageCache.clear();
		}
		view.images = null;
	}

	private void enqueue(InputEvent ev) {
		synchronized (pendingEvents) {
			// Outside touch mode 1, an event is dropped when its flags equal those of the newest
			// pending event.
			if ( this.view.touchMode == 1 ) {
				pendingEvents.add(ev);
			} else {
				if ( !pendingEvents.isEmpty() ) {
					InputEvent lastEvent = pendingEvents.get(pendingEvents.size() - 1);
					if ( ev.getFlags() != lastEvent.getFlags() ) {
						pendingEvents.add(ev);
					}
				} else {
					pendingEvents.add(ev);
				}
			}
		}
	}

	/**
	 * Keys are collected first and removed afterwards, so the cache map is not changed while its
	 * key set is being iterated. A null ignoreTags discards every entry.
	 */
	void discardImages(String ignoreTags[]) {
		ArrayList keyList = new ArrayList();
		
		Log2.logVerbose("< --------- 画像の破棄を開始します。 --------- >");
		if ( !view.imageCache.isEmpty() ) {
			Iterator iter = view.imageCache.keySet().iterator();
			for ( ; iter.hasNext(); ) {
				boolean canRemove = true;
				String tag = (String)iter.next();
				if ( ignoreTags != null ) {
					for ( int i = 0; i < ignoreTags.length; i++ ) {
						if ( tag.equals(ignoreTags[i]) ) {
							Log2.logVerbose(tag + "は破棄しません。");
							canRemove = false;
							break;
						}
					}
				}
				if ( canRemove ) {
					keyList.add(tag);
				}
			}
		}
		for ( Iterator iter = keyList.iterator(); iter.hasNext(); ) {
			String key = (String)iter.next();

			Log2.logVerbose("[ " + key + " ] 破棄します。");
			SpriteTexture spriteTexture = (SpriteTexture)view.imageCache.get(key);
			spriteTexture.release(gl);
			view.imageCache.remove(key);
		}
		Log2.logVerbose("< --------- 画像を破棄しました。 --------- >");

		view.images= null;
	}
	
	/**
	 * With touchDown false, onDrawFrame stops building long-press events until another press is
	 * dequeued; clearing lastKeyTime also ends the 500 ms key block.
	 */
	final void resetTouchState() {
		touchDown = false;
		downTime = 0;
		lastKeyTime = 0;
	}

	public void onDrawFrame(GL10 gl) {
		if ( keyguard == null ) {
			// 一定フレーム毎に最小フレーム時間が経過するまで待機する
			if ( (++frameCount >= GameConfig.getFrameCheckCount()) ) {
				// For example, a check count of 10 at 60 fps gives 1000 * 10 / 60 = 166 ms in
				// integer arithmetic.
				long minimumFrameTime = 1000 * GameConfig.getFrameCheckCount() / GameConfig.getTargetFps();
				// Only every getFrameCheckCount() frames does this spin until that many frames'
				// time, 1000 / getTargetFps() ms each, has passed since lastFrameTime, which is
				// reset only at that check. A frame rate of 0 throws ArithmeticException.
				while (minimumFrameTime > (System.currentTimeMillis() - lastFrameTime)) {

				}
				frameCount= 0;
			}
			// Only true right after a check, so lastFrameTime marks the start of each block of
			// frames.
			if ( frameCount == 0 ) {
				lastFrameTime = System.currentTimeMillis();
			}
			if ( listener != null ) {
				InputEvent ev = null;
				if ( !pendingEvents.isEmpty() ) {
					ev = pendingEvents.get(0);
					pendingEvents.remove(0);
					// The copy drops the flags onKey sets for the back and menu keys, so a later
					// long-press replay carries only touch data.
					holdEvent = ev.copy();
					holdEvent.removeFlags(4096);
					holdEvent.removeFlags(8192);
					if ( (ev.getFlags() & 1) > 0 ) {
						touchDown = true;
						downTime = ev.getTimestamp();
						
						Log2.logVerbose("[GLRenderer] eventQue ACTION_DOWN");
					}
					if ( (ev.getFlags() & 2) > 0 ) {
						touchDown = false;
					}
				} else if ( touchDown ){
					// With no queued event and getLongPressTime() ms past the press, every such
					// frame gets a copy with flag 16 added and the press flag 1 removed. For
					// example, with a 500 ms limit, frames from 501 ms after the press on receive
					// it until the release is dequeued.
					if ( downTime != 0 ) {
						if ( (System.currentTimeMillis() - downTime) > GameConfig.getLongPressTime() ) {
							holdEvent.addFlags(16);
							holdEvent.removeFlags(1);
							ev = holdEvent.copy();
						}
					}
				}
				listener.drawWithEvent(gl, ev);
			}
		} else {
			// While the lock screen restricts input, only drawFrame runs: no pacing and no events
			// are taken from the queue, so input waits until unlock.
			if ( keyguard.inKeyguardRestrictedInputMode() ) {
				listener.drawFrame(gl);
			} else {
				// 一定フレーム毎に最小フレーム時間が経過するまで待機する
				if ( (++frameCount >= GameConfig.getFrameCheckCount()) ) {
					long minimumFrameTime = 1000 * GameConfig.getFrameCheckCount() / GameConfig.getTargetFps();
					while (minimumFrameTime > (System.currentTimeMillis() - lastFrameTime)) {

					}
					frameCount= 0;
				}
				if ( frameCount == 0 ) {
					lastFrameTime = System.currentTimeMillis();
				}
				if ( listener != null ) {
					InputEvent ev = null;
					if ( !pendingEvents.isEmpty() ) {
						ev = pendingEvents.get(0);
						pendingEvents.remove(0);
						holdEvent = ev.copy();
						holdEvent.removeFlags(4096);
						holdEvent.removeFlags(8192);
						if ( (ev.getFlags() & 1) > 0 ) {
							touchDown = true;
							downTime = ev.getTimestamp();
							
							Log2.logVerbose("[GLRenderer] eventQue ACTION_DOWN");
						}
						if ( (ev.getFlags() & 2) > 0 ) {
							touchDown = false;
						}
					} else if ( touchDown ){
						if ( downTime != 0 ) {
							if ( (System.currentTimeMillis() - downTime) > GameConfig.getLongPressTime() ) {
								holdEvent.addFlags(16);
								holdEvent.removeFlags(1);
								ev = holdEvent.copy();
							}
						}
					}
					listener.drawWithEvent(gl, ev);
				}
			}
		}
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;

		Log2.logVerbose("[GLRenderer] onKey :: " + event.getAction() + " : " + keyCode);

		long currentTime = System.currentTimeMillis();
		// 前回のキー入力から500ms以内の入力は消費して無視する
		if ( currentTime - lastKeyTime < 500 ) {
			return true;
		}

		InputEvent queuedEvent = null;
		// Only releases of the back and menu keys make an event; every other key returns false so
		// the view's normal handling can run.
		if ( event.getAction() == KeyEvent.ACTION_UP ) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK :
					this.keyEvent.reset();
					this.keyEvent.addFlags(4096);
					queuedEvent = this.keyEvent.copy();
					lastKeyTime = currentTime;
					break;
				case KeyEvent.KEYCODE_MENU :
					Log2.logVerbose("[GLRenderer#onKey] EVENT : KEYCODE_MENU");
					this.keyEvent.addFlags(8192);
					queuedEvent = this.keyEvent.copy();
					lastKeyTime = currentTime;
					break;
			}
			if ( queuedEvent != null ) {
				enqueue(queuedEvent);
				// keyEvent is cleared after queueing, so the next menu press, which does not reset
				// it first, starts from empty flags.
				this.keyEvent.reset();
				result = true;
			}
		}
		return result;
	}

	public void onSurfaceChanged(GL10 gl, int w, int h) {
		Log2.logVerbose("[GLRenderer#onSurfaceChanged] width ==> " + w);
		Log2.logVerbose("[GLRenderer#onSurfaceChanged] height ==> " + h);

		gl.glViewport(0, 0, w, h);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		// Bottom h and top 0 put the origin at the top-left with y growing downward, one unit per
		// surface pixel, matching the touch coordinates.
		GLU.gluOrtho2D(gl, 0, w, h, 0);
		if ( listener != null ) {
			listener.surfaceChanged(gl, w, h);
		}
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log2.logVerbose("[GLRenderer#onSurfaceCreated]");

		// Saved so texture release in reset and discardImages can run outside the render
		// callbacks.
		this.gl = gl;
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_NORMALIZE);
		gl.glDisable(GL10.GL_LIGHTING);

		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		
		gl.glEnable(GL10.GL_BLEND);
		// Standard alpha blending: output = src * srcAlpha + dst * (1 - srcAlpha).
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		// Back faces are culled, so a quad whose vertex winding makes it back-facing is not drawn.
		gl.glEnable(GL10.GL_CULL_FACE);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		// MODULATE multiplies texel colour by the current colour, so a glColor call can tint or
		// fade sprites.
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

		if ( listener != null ) {
			listener.surfaceCreated(gl, config);
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		Log2.logVerbose("[GLRenderer] onTouch ::: " + event.getAction());

		float offsetX= ScreenInfo.getMarginX();
		float offsetY= ScreenInfo.getMarginY();
		float scaleX= ScreenInfo.getScaleX();
		float scaleY= ScreenInfo.getScaleY();
		// Screen point to image point: subtract the margin, divide by scale, then by density. For
		// example, x 100, margin 20, scale 2, density 1.5 gives (100 - 20) / 2 / 1.5 ≈ 26.7.
		float rtnOffsetX = (event.getX() - offsetX);           // offset補正した座標
		float rtnOffsetY = (event.getY() - offsetY);           // offset補正した座標
		float rtnScaleX = rtnOffsetX / scaleX;                 // ＃圧縮＃ scale補正した座標
		float rtnScaleY = rtnOffsetY / scaleY;                 // ＃圧縮＃ scale補正した座標
		float rtnX = rtnScaleX / ScreenInfo.getDensityX();     // ＃伸縮＃ 元画像の座標
		float rtnY = rtnScaleY / ScreenInfo.getDensityY();     // ＃伸縮＃ 元画像の座標

		InputEvent queuedEvent = null;
		long currentTime = System.currentTimeMillis();
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN :
				Log2.logVerbose("[GLRenderer#onTouch] ACTION_DOWN");

				touchEvent.reset();
				touchEvent.addFlags(1);
				// The start point stays, while the current point follows the last reported
				// point. Flag 1 is cleared after the copy so later moves and the release don't
				// carry it.
				touchEvent.setPoints(rtnX, rtnY, rtnX, rtnY);
				touchEvent.setTimestamp(currentTime);
				queuedEvent = touchEvent.copy();
				touchEvent.removeFlags(1);
				break;
			case MotionEvent.ACTION_UP :
				touchEvent.setX(rtnX);
				touchEvent.setY(rtnY);
				touchEvent.addFlags(2);
                // Flag 512 is added only if a move past the slop happened (flag 256) and the
                // release comes within getFlickTime() ms of the press timestamp.
                if ( (touchEvent.getFlags() & 256) > 0 && (currentTime - touchEvent.getTimestamp()) < GameConfig.getFlickTime() ) {
                	touchEvent.addFlags(512);
                }
                queuedEvent = touchEvent.copy();
				break;
			case MotionEvent.ACTION_MOVE :
				// This is the Manhattan distance from the last reported point. A move is sent only
				// past getTouchSlop().
				float diffX = ((rtnX-touchEvent.getX() < 0)?(rtnX-touchEvent.getX())* -1:rtnX-touchEvent.getX());
				float diffY = ((rtnY-touchEvent.getY() < 0)?(rtnY-touchEvent.getY())* -1:rtnY-touchEvent.getY());
				if ( (diffX+diffY) > GameConfig.getTouchSlop() ) {
					touchEvent.addFlags(256);
					touchEvent.setX(rtnX);
					touchEvent.setY(rtnY);
					queuedEvent = touchEvent.copy();
				}
				break;
			// Cancel queues no event; the touch state is reset on the GL thread, so a held press
			// stops repeating as a long press.
			case MotionEvent.ACTION_CANCEL :
				view.queueEvent(new ResumeTask(view));
				break;
		}
		if ( queuedEvent != null ) {
			enqueue(queuedEvent);
		}

		// Every touch is consumed; actions not listed, such as extra pointers, queue nothing.
		return true;
	}

}
