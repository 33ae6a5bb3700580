// Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's tone player is a
// device: this one plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
