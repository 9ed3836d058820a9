// Stand-in for libwebrtc's Camera2Enumerator (plain media stand-in: camera "0" faces back, "1" front).
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator implements CameraEnumerator {
  public Camera2Enumerator(Context context) {}

  public static boolean isSupported(Context context) {
    // Always true; libwebrtc instead checks whether the device supports Camera2.
    return true;
  }

  @Override
  public String[] getDeviceNames() {
    return new String[] {"0", "1"};
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return "1".equals(deviceName);
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName,
      CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new CameraVideoCapturer();
  }
}
