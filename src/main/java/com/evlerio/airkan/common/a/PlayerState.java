/*
 * Holds a player's resolution, duration, position, volume and its playing and paused flags. The
 * getters and setters for the numeric values log each access. The resolution comes from the
 * constructor, duration starts at -1 and volume starts at 10.
 */
package com.evlerio.airkan.common.a;

import com.evlerio.airkan.common.Logger;

public class PlayerState {
    private String tag = "VCD";
    private byte resolution = 0;
    /**
     * Stays at -1 until setDuration is called.
     */
    private int duration = -1;
    private int position = 0;
    private byte volume = 10;
    private boolean playing = false;
    private boolean paused = false;

    public PlayerState(byte r) {
        resolution = r;
    }

    public byte getResolution() {
        Logger.debug(tag, "resolution:" + resolution);
        return resolution;
    }

    public void setResolution(byte resolution) {
        Logger.debug(tag, "setResolution:" + resolution);
        this.resolution = resolution;
    }

    public int getDuration() {
        Logger.debug(tag, "duration:" + duration);
        return duration;
    }

    public void setDuration(int duration) {
        Logger.debug(tag, "setDuration:" + duration);
        this.duration = duration;
    }

    public int getPosition() {
        Logger.debug(tag, "position:" + position);
        return position;
    }

    public void setPosition(int position) {
        Logger.debug(tag, "setPosition:" + position);
        this.position = position;
    }

    public byte getVolume() {
        Logger.debug(tag, "volume:" + volume);
        return volume;
    }

    public void setVolume(byte volume) {
        Logger.debug(tag, "setVolume:" + volume);
        this.volume = volume;
    }

    /**
     * Active means playing and not paused. The two flags are set independently, so a player that
     * is paused but not playing still counts as inactive, as does one that is playing and paused.
     */
    public boolean isActive() {
        return playing && !paused;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
