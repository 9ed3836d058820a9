// Stand-in for libwebrtc's Camera1Enumerator (plain media stand-in: one back and one front camera).
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
  private static final String BACK = "back";
  private static final String FRONT = "front";

  public Camera1Enumerator(boolean captureToTexture) {}

  @Override
  public String[] getDeviceNames() {
    return new String[] {BACK, FRONT};
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return FRONT.equals(deviceName);
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName,
      CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new CameraVideoCapturer();
  }
}
