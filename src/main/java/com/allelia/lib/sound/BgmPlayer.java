/*
 * Plays one background track at a time through a single MediaPlayer, looking tracks up by name in
 * a map that addTrack fills with numbered BgmTrack entries. play opens the track's asset
 * descriptor, resets the player and starts it, then remembers the track id so that a repeat
 * request for the playing track is ignored. stop clears that state, and release also empties the
 * track map. After release the player is null, and play and stop do nothing.
 */
package com.allelia.lib.sound;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.allelia.lib.core.ScreenInfo;
import com.allelia.lib.util.Log2;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * BGM再生クラス
 */
class BgmPlayer {
	/**
	 * 制御クラス
	 */
	final SoundManager manager;

	/**
	 * 再生するMediaPlayer
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * 読み込んだアセット保持コレクション
	 */
	private Map tracks;
	/**
	 * コレクション追加用カウンタ（コレクションインデクス）
	 */
	private int trackCounter;
	/**
	 * 再生中のファイル名
	 */
	private String currentName;
	/**
	 * 再生中の音声ID
	 */
	private int currentTrackId;

	BgmPlayer(SoundManager manager){
		this.manager = manager;
		trackCounter = 0;
		currentTrackId = 0;
		currentName = null;
		mediaPlayer = null;
		// The map is synchronized, so registration and lookups from different threads see one
		// consistent map from track name to BgmTrack.
		tracks = Collections.synchronizedMap(new HashMap(16, 0.75f));
		mediaPlayer = new MediaPlayer();
	}

	/**
	 * 音声ファイルを再生する
	 *
	 * @param name トラックを取り出すキー
	 */
	final void play(String name){
		if(mediaPlayer != null) {
			// Looks up the track that addTrack registered under this name; a request for the track
			// already playing returns before the current one is stopped.
			BgmTrack newTrack = (BgmTrack) tracks.get(name);
			if(mediaPlayer.isPlaying()){
				// 再生中のものが引数と同じ場合は処理を終了
				if(newTrack.getId() == currentTrackId){
					return;
				}
				stop();
			}

			int trackId = 0;
			boolean isLoop = false;

			trackId = newTrack.getId();
			// ready is always true for a BgmTrack, so every track is set to loop.
			isLoop = newTrack.isReady();
			String filePath = newTrack.getPath();

			Log2.logError("[BGMPlayer:::play] "
					+ "filePath => "
					+ filePath);
			try{
				// 再生
				playFile(filePath, isLoop);
				currentTrackId = trackId;
				currentName = new String(name);
			} catch(Exception e){
				Log2.logError("[BGMPlayer:::play] " + e);
				// On any failure the player is reset and the current id and name are cleared, so
				// the next play starts from a clean state.
				mediaPlayer.reset();
				currentTrackId = 0;
				currentName = null;
			}
		}
	}

	/**
	 * 音声ファイルのパスを登録
	 *
	 * @param name ファイルに対応づけるキー
	 * @param filePath アセットのファイルパス
	 */
	void addTrack(String name, String filePath){
		// Ids start at 1 and rise by one per call, which leaves 0 meaning nothing is playing.
		// Adding the same name again replaces its entry with a new id.
		trackCounter++;
		tracks.put(name, new BgmTrack(this, trackCounter, filePath));
	}

	/**
	 * ファイルパスで指定して読み込み、再生する
	 * @param filePath アセットのファイルパス
	 */
	private void playFile(String filePath, boolean isLoop) throws Exception{
		AssetFileDescriptor descriptor = null;
		try{
			descriptor = ScreenInfo.
					getContext().
					getResources().
					getAssets().
					openFd(filePath);
		} catch (Exception e){
			throw e;
		}

		if(descriptor == null)
			throw new NullPointerException();

		try{
			// reset returns the player to its idle state, which setDataSource needs whether or not
			// a track was loaded before. The offset and length pick the asset's bytes out of the
			// descriptor's file.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(),
					descriptor.getLength());
			mediaPlayer.setLooping(isLoop);

			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e){
			// The descriptor is closed before the error is passed on, just as it is closed after a
			// successful start.
			descriptor.close();
			throw e;
		}

		try{
			descriptor.close();
		} catch(IOException e){
			throw e;
		}
	}

	/**
	 * 指定音声の再生中チェック
	 *
	 * @return true：再生中, false：停止
	 */
	private boolean isPlaying(){
		return mediaPlayer.isPlaying();
	}

	/**
	 * 再生中の音声を停止・リセット
	 */
	final void stop(){
		if(mediaPlayer != null) {
			// The id and name are cleared even when nothing is playing, so a later play of the
			// same name starts it afresh.
			currentTrackId = 0;
			currentName = null;
			if(isPlaying()){
				try{
					stopAndReset();
				} catch(Exception e){
					Log2.logError("[BGMPlayer:::stop] " + e);
				}
			}
		}
	}

	public void stopAndReset(){
		try{
			mediaPlayer.stop();
			mediaPlayer.reset();
		} catch(Exception e){
			throw e;
		}
	}

	/**
	 * 音声再生を終了
	 */
	public void release() {
		currentTrackId = 0;
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				// After release the field is set to null, so play and stop skip all work from then
				// on.
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (Exception e) {
				Log2.logError("[BGMPlayer:::release]" + e);
			}
		}

		if(!tracks.isEmpty()){
			tracks.clear();
		}
	}
}
