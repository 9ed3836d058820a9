// Stand-in for libwebrtc's DefaultVideoDecoderFactory (plain media stand-in).
package org.webrtc;

public class DefaultVideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
