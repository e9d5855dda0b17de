/*
 * Single shared entry point for game audio. It scans an asset folder, routes each supported file
 * to the effect player or the background-music player, and passes play and stop requests on unless
 * muted. The music player is built with the manager, while the effect player appears only once
 * loadAssets finds an effect file. release drops both, and a later loadAssets creates them again.
 */
package com.allelia.lib.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.allelia.lib.core.ContextException;
import com.allelia.lib.core.ScreenInfo;
import com.allelia.lib.util.Log2;

import java.io.IOException;

/**
 * 音声管理クラス
 */
public class SoundManager {
	/**
	 * 音声再生オブジェクト
	 */
	private BgmPlayer bgmPlayer;
	private SoundEffectPlayer sePlayer;
	/** 対応拡張子（直書き、修正時注意） */
	private static final String[] supportedExtensions = {
			"ogg",
			"mp3",
			"wav",
	};

	/**
	 * サウンドマネージャー
	 */
	private static SoundManager instance = null;
	private boolean muted = false;
	private boolean released = false;

	/**
	 * Double-checked locking creates the one instance on the first call; later calls return it
	 * without taking the lock.
	 */
	public static SoundManager getInstance(){
		if(instance == null){
			synchronized (SoundManager.class) {
				if(instance == null){
					instance = new SoundManager();
				}
			}
		}
		return instance;
	}

	private SoundManager(){
		Log2.logError("[SoundManager:::INIT]");
		this.bgmPlayer = new BgmPlayer(this);
	}

	public void loadAssets(String subDirectory){
		AssetManager am = null;
		try {
			am = ScreenInfo.
					getContext().
						getResources().
							getAssets();
		} catch (ContextException e) {
			Log2.logError("[SoundManager:::loadAsset] " + e);
			return;
		}

		if(am == null){
			Log2.logError("[SoundManager:::INIT] "
					+ "AssetManager null");
			return;
		}

		String[] audioList = {};
		try {
			audioList = am.list(subDirectory);
		} catch (IOException e) {
			Log2.logError("[SoundManager:::loadAsset] " + e);
			return;
		}

		// The asset root, named by an empty path, takes no separator before the file name.
		String folder = subDirectory.length() == 0 ? "" : subDirectory + "/";
		String audioName = "";
		String audioExtension = "";
		// Each name is split at its last dot, so "se_jump.ogg" gives the name "se_jump" and the
		// extension "ogg". Extensions are compared case-sensitively with the list above, so
		// "se_jump.OGG" is skipped.
		for(int i = 0; i < audioList.length; i++){
			int ePos = -1;
			ePos = audioList[i].lastIndexOf(".");
			if(ePos != -1) {
				audioName = audioList[i].substring(0, ePos);
				audioExtension = audioList[i].substring(ePos + 1);
			} else {
				audioExtension = null;
			}

			Log2.logVerbose("audioName " + audioName);
			Log2.logVerbose("audioExtension " + audioExtension);

			boolean isSupportFormat = false;
			if(audioExtension != null){
				//対応拡張子かチェック
				for(int j = 0; j < supportedExtensions.length; j++){
					if(audioExtension.equals(supportedExtensions[j])){
						isSupportFormat = true;
						break;
					}
				}
			}

			// フォーマット確認
			if(isSupportFormat){
				AssetFileDescriptor audioDesc = null;
				try {
					Log2.logVerbose("descriptor " + subDirectory
							+ audioName
							+ "."
							+ audioExtension);
					audioDesc = ScreenInfo.
							getContext().
								getResources().
									getAssets().
										openFd(folder
												+ audioName
												+ "."
												+ audioExtension);
				} catch (Exception e) {
					Log2.logError("[SoundManager:::loadAsset] " + e);
				}
				if(audioDesc != null){
					// audioName is already ePos characters long, so audioValue equals audioName.
					// Names starting with "se" become effects and all others become background
					// tracks.
					String audioValue = audioName.substring(0, ePos);

					Log2.logError("[SoundManager:::loadAsset] "
							+ "audioValue => "
							+ audioValue);
					if(audioValue.startsWith("se")){
						if(sePlayer == null){
							sePlayer = new SoundEffectPlayer(this);
						}
						// Effects are loaded from the open descriptor, while background tracks
						// store only the path and BgmPlayer opens its own descriptor on each play.
						// Keys drop the extension, so "title.ogg" and "title.mp3" share the key
						// "title" and the later file replaces the earlier one.
						sePlayer.load(audioName, audioDesc);
					} else {
						if(bgmPlayer == null){
							bgmPlayer = new BgmPlayer(this);
						}
						bgmPlayer.addTrack(audioName, folder
														+ audioName
														+ "."
														+ audioExtension);
					}
					try {
						// The scan's descriptor is closed in both cases once it has been handed
						// on.
						audioDesc.close();
					} catch (Exception e) {
						Log2.logError("[SoundManager:::loadAsset] " + e);
					}
				}
			}
		}
	}

	/**
	 * Muting stops whatever is playing. Unmuting does not resume it, and play calls made while
	 * muted are dropped.
	 */
	public void setMuted(boolean muted){
		this.muted = muted;
		if(muted){
		    stopAll();
		}
	}
	/**
	 * 音声ファイルをロードして保存
	 */
	public void loadAllAssets(){
		loadAssets("");
	}

	/**
	 * 音声ファイルの再生指示
	 *
	 * @param fileName  音声アセットで指定したファイル
	 */
	public void playBgm(String fileName){
		if(bgmPlayer != null && !muted){
			bgmPlayer.play(fileName);
		}
	}
	public void playSe(String fileName){
		if(sePlayer != null && !muted){
			sePlayer.play(fileName);
		}
	}

	public boolean isMuted(){
	    return muted;
	}
	/**
	 * 再生中の音声の停止指示
	 */
	public void stopBgm(){
		if(bgmPlayer != null){
			bgmPlayer.stop();
		}
	}
	public void stopAll(){
	    if(bgmPlayer != null){
            bgmPlayer.stop();
        }
        if(sePlayer != null){
            sePlayer.stopCurrent();
        }
	}

	/**
	 * Both players are released and dropped, so play and stop calls do nothing until loadAssets
	 * creates new players.
	 */
	public void release(){
	    if(bgmPlayer != null){
	        bgmPlayer.release();
            bgmPlayer = null;
        }
        if(sePlayer != null){
            sePlayer.release();
            sePlayer = null;
        }
	}
}
