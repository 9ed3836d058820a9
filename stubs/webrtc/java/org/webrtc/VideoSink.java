// Stand-in for libwebrtc's VideoSink (plain media stand-in: frames never flow).
package org.webrtc;

public interface VideoSink {}
