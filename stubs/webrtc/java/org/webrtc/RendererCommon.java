// Stand-in for libwebrtc's RendererCommon (plain media stand-in).
package org.webrtc;

public class RendererCommon {
  public enum ScalingType { SCALE_ASPECT_FILL }

  public interface RendererEvents {}
}
