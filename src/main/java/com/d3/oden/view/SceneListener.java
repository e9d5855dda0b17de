/*
 * Callback that lets a layout pass an integer scene or dialog code outward.
 */
package com.d3.oden.view;

public interface SceneListener {
	
	/**
	 * シーンの変化を通知する
	 * @param nextScene
	 */
	void onSceneChange(int nextScene);
}
