// Stand-in for libwebrtc's VideoTrack (plain media stand-in: sinks are kept but get no frames).
package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;

public class VideoTrack extends MediaStreamTrack {
  private final Set<VideoSink> sinks = new LinkedHashSet<>();

  VideoTrack(String id) {
    super(id);
  }

  public synchronized void addSink(VideoSink sink) {
    sinks.add(sink);
  }

  public synchronized void removeSink(VideoSink sink) {
    sinks.remove(sink);
  }

  @Override
  public synchronized void dispose() {
    sinks.clear();
  }
}
