// Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's tone player is a
// device: this one keeps the tone data and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
