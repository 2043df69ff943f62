/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves.
 * It stands for the phone's speaker, a device: it keeps the tone data
 * it is given and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    byte[] data;
    int type;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loop) {
    }
}
