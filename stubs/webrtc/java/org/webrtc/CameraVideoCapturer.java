// Stand-in for libwebrtc's CameraVideoCapturer (plain media stand-in: every call is a harmless no-op).
package org.webrtc;

import android.content.Context;

public class CameraVideoCapturer implements VideoCapturer {
  public interface CameraEventsHandler {}

  public interface CameraSwitchHandler {}

  @Override
  public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
      CapturerObserver capturerObserver) {}

  /**
   * No-op: unlike libwebrtc, no camera opens and no frames are delivered.
   */
  @Override
  public void startCapture(int width, int height, int framerate) {}

  @Override
  public void stopCapture() {}

  @Override
  public void dispose() {}

  @Override
  public boolean isScreencast() {
    return false;
  }

  public void switchCamera(CameraSwitchHandler switchEventsHandler) {}
}
