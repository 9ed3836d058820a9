// Stand-in for libwebrtc's JavaAudioDeviceModule (plain media stand-in: no audio device is opened).
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule {
  public static class Builder {
    private Builder() {}

    /**
     * Ignored here, unlike libwebrtc, which applies the hardware setting.
     */
    public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
      return this;
    }

    public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule();
    }
  }

  private JavaAudioDeviceModule() {}

  public static Builder builder(Context context) {
    return new Builder();
  }
}
