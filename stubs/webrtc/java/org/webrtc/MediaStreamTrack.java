// Stand-in for libwebrtc's MediaStreamTrack (plain media stand-in).
package org.webrtc;

public class MediaStreamTrack {
  public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

  private final String id;

  MediaStreamTrack(String id) {
    this.id = id;
  }

  public String id() {
    return id;
  }

  /**
   * Ignored; libwebrtc would actually mute or unmute the track.
   */
  public boolean setEnabled(boolean enable) {
    return true;
  }

  public void dispose() {}
}
