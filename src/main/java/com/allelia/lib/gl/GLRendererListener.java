package com.allelia.lib.gl;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 画像描画用リスナーインタフェース。
 */
// リスナーインターフェース
public abstract interface GLRendererListener {

	/**
	 * サーフェイス生成イベント。
	 * 
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceCreated(javax.microedition.khronos.opengles.GL10,
	 *      javax.microedition.khronos.egl.EGLConfig)
	 */
	public abstract void surfaceCreated(GL10 gl, EGLConfig config);
	
	/**
	 * サーフェイス変更イベント。
	 * 
	 * サーフェイスの縦横サイズは、width と height で参照できる。
	 * 
	 * @param gl GL10 のインスタンス。
	 * @param width サーフェイスの横サイズ。
	 * @param height サーフェイスの縦サイズ。
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceChanged(javax.microedition.khronos.opengles.GL10,
	 *      int, int)
	 */
	public abstract void surfaceChanged(GL10 gl, int width, int height);

	/**
	 * 画像描画＆イベント処理を行う。
	 * 
	 * @param gl GL10 のインスタンス。
	 * @param event バッファに格納されたタッチ／キーイベントを伝える InputEvent。
	 *        イベント有り→有効インスタンス。
	 *        イベント無し→null。
	 * @see android.opengl.GLSurfaceView.Renderer#onDrawFrame(javax.microedition.khronos.opengles.GL10)
	 */
	public abstract void drawWithEvent(GL10 gl, InputEvent event);
    
    /**
     * 簡易描画処理を行う。
	 * <p>
	 * このメソッドは、画面ロック中の描画時に呼ばれる。
	 * </p>
     * 
	 * @param gl GL10 のインスタンス。
     */
    public abstract void drawFrame(GL10 gl);
	
}
