// Stand-in for libwebrtc's AudioTrack (plain media stand-in: no audio flows).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(id);
  }

  public void setVolume(double volume) {}
}
