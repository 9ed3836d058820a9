// Stand-in for libwebrtc's RtpSender (plain media stand-in, returned by PeerConnection.addTrack).
package org.webrtc;

public class RtpSender {
  RtpSender() {}
}
