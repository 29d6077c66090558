/*
 * Stand-in for the phone vendor's com.nokia.mid.sound.Sound (not served by any registry):
 * only the members the game uses, playing the tone through MIDP's Manager.playTone.
 */
package com.nokia.mid.sound;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public class Sound {
    private final int note;
    private final int duration;

    public Sound(int freq, long duration) {
        int n = 69;
        double f = freq;
        for (; f > 453.08; f /= 1.0594631) {
            n++;
        }
        for (; f < 427.47; f *= 1.0594631) {
            n--;
        }
        note = n;
        this.duration = (int) duration;
    }

    /**
     * The loop count is ignored and the tone plays once, while Nokia's Sound repeats it loop
     * times.
     */
    public void play(int loop) {
        try {
            Manager.playTone(note, duration, 100);
        } catch (MediaException e) {
        }
    }

    public void stop() {
    }
}
