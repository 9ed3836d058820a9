// Stand-in for libwebrtc's CapturerObserver (plain media stand-in: no frames are captured).
package org.webrtc;

public interface CapturerObserver {}
