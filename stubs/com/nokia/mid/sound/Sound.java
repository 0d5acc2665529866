package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI sound API (com.nokia.mid.sound.Sound), which only a Nokia
 * phone provides and no package registry serves. It holds the members SoundManager calls
 * and plays nothing: the game's sound effects are silent in MicroEmulator.
 */
public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }

    public void release() {
    }
}
