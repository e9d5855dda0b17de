/*
 * Base for screen layouts that keeps two busy flags, one for an open dialog and one for a running
 * transition, and passes scene-change codes to a single optional SceneListener. Subclasses supply
 * the lifecycle hooks and dismissDialog, and the click handler does nothing unless it is
 * overridden.
 */
package com.d3.oden.view;

import android.view.View;

public abstract class BaseLayout implements View.OnClickListener{
	
	protected boolean transitioning = false;	//トランジション中かどうか
	protected boolean dialogShowing = false;	//ダイアログ表示中
	protected SceneListener listener; //リスナー
	
	
	/**
	 * レイアウト用リスナーを設定する。
	 * @param listener
	 */
	public void setListener(SceneListener listener){
		this.listener = listener;
	}
	
    /**
     * 次のシーンを受け取るメソッド
     * @param nextScene
     */
    public abstract void dismissDialog(int nextScene);
    
	/**
	 * 画面遷移中かどうかを変更する。
	 * @param trans
	 */
	public void setTransitioning(boolean trans) {
		transitioning = trans;
	}
	
	/**
	 * ダイアログの表示状態を変更する
	 * @param dlg
	 */
	public void setDialogShowing(boolean dlg) {
		dialogShowing = dlg;
	}
	
	
	/**
	 * ダイアログの状態を取得する
	 * @return
	 */
	public boolean isDialogShowing() {
		return dialogShowing;
	}
	
	
	/**
	 * 画面の遷移とダイアログの出力状況を返す。
	 * @return
	 */
	public boolean isBusy(){
		
		// True while a dialog is open or a transition runs. Callers read it to block input and to
		// avoid opening a second dialog.
		return (dialogShowing || transitioning);
	}
	
	protected void notifyListener(int nextScene)
	{
		if (listener != null) {
			listener.onSceneChange(nextScene);
		}
	}
	
	public abstract void onEnter();

	@Override
	public void onClick(View v) {
	}
	
	public abstract void onPause();
	public abstract void onResume();
	public abstract void onDestroy();
	
}
