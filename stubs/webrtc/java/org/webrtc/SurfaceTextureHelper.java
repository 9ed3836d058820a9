// Stand-in for libwebrtc's SurfaceTextureHelper (plain media stand-in: no thread or texture is made).
package org.webrtc;

public class SurfaceTextureHelper {
  private SurfaceTextureHelper() {}

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper();
  }

  public void dispose() {}
}
