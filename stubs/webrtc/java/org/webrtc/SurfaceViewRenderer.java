// Stand-in for libwebrtc's SurfaceViewRenderer (plain media stand-in: a SurfaceView that draws nothing).
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}

  public void release() {}

  public void setMirror(boolean mirror) {}

  public void setEnableHardwareScaler(boolean enabled) {}

  public void setScalingType(RendererCommon.ScalingType scalingType) {}
}
