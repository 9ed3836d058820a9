// Stand-in for libwebrtc's MediaStream (plain media stand-in).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike libwebrtc's MediaStream, offers no addTrack, removeTrack or dispose.
 */
public class MediaStream {
  public final List<AudioTrack> audioTracks;
  public final List<VideoTrack> videoTracks;
  private final String id;

  MediaStream(String id, List<AudioTrack> audioTracks, List<VideoTrack> videoTracks) {
    this.id = id;
    this.audioTracks = new ArrayList<>(audioTracks);
    this.videoTracks = new ArrayList<>(videoTracks);
  }

  public String getId() {
    return id;
  }
}
