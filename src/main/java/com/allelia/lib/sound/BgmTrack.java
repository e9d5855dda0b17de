/*
 * Immutable entry pairing a BgmPlayer track id with its asset path. Its ready flag is set to true
 * at construction and never changes, and BgmPlayer uses it as the loop setting.
 */
package com.allelia.lib.sound;

class BgmTrack{
    final BgmPlayer owner;

    /**
     * トラックID
     */
    private int id;

    /**
     * ファイルパス
     */
    private String path;

    /**
     * Playerレディーフラグ
     */
    private boolean ready;

    BgmTrack(BgmPlayer owner, int id, String path){
        this.owner = owner;
        this.id = id;
        this.path = path;
        this.ready = true;
    }

    final int getId(){
        return this.id;
    }

    final String getPath(){
        return this.path;
    }

    final boolean isReady(){
        return this.ready;
    }
}
