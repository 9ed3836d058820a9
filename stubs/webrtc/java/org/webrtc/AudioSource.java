// Stand-in for libwebrtc's AudioSource (plain media stand-in).
package org.webrtc;

public class AudioSource {
  AudioSource() {}
}
