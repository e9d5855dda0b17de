/*
 * Plays short sound effects through a SoundPool that mixes at most five streams, keyed by name to
 * the sample ids that load returns. Only the stream from the latest play is remembered, so
 * stopCurrent stops that one and leaves earlier overlapping effects running.
 */
package com.allelia.lib.sound;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class SoundEffectPlayer {
	/**
	 * 制御クラス
	 */
	final SoundManager manager;

	/**
	 * 効果音を再生するSoundPool
	 */
	private SoundPool soundPool;
	/**
	 * 読み込んだアセット保持コレクション
	 */
	private Map soundIds;
	/**
	 * 再生中の効果音名
	 */
	private String currentName;
	/**
	 * play が返した再生中のストリームID
	 */
	private int currentStream;

	SoundEffectPlayer(SoundManager manager){
		this.manager = manager;
		currentName = "";
		soundPool = null;
		soundIds = Collections.synchronizedMap(new HashMap(16, 0.75f));
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	}

	/**
	 * 再生中の効果音を停止する
	 */
	final void stopCurrent(){
	    if(!currentName.equals("")){
		    if(soundPool != null){
		        soundPool.stop(currentStream);
		    }
		    currentName = "";
	    }
	}

	final void play(String name){
		Integer id = (Integer)(soundIds.get(name));
		if(soundPool != null){
		    // Plays at full volume on both channels, with priority 1, no repeats (loop 0) and
		    // normal rate. The name must have been loaded first.
		    currentStream = soundPool.play(id, 1, 1, 1, 0, 1f);
		    currentName = name;
		}
	}

	/**
	 * 音声ファイルを読み込み
	 * @param name  ファイルに対応づけるキー
	 * @param desc  ファイルディスクリプタ
	 */
	final void load(String name, AssetFileDescriptor desc){
	    soundIds.put(name, soundPool.load(desc, 1));
	}

    /**
     * Frees the pool's samples and forgets all names.
     */
    final void release(){
        currentName = "";
        if(soundPool != null){
            soundPool.release();
        }
        if(!soundIds.isEmpty()){
            soundIds.clear();
        }
    }
}
