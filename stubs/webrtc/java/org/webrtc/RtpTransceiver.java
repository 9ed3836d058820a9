// Stand-in for libwebrtc's RtpTransceiver (plain media stand-in).
package org.webrtc;

public class RtpTransceiver {
  private final MediaStreamTrack.MediaType mediaType;
  private final RtpReceiver receiver;

  /**
   * This stub takes the media type and receiver as arguments, whereas libwebrtc gets both from a
   * native transceiver.
   */
  RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpReceiver receiver) {
    this.mediaType = mediaType;
    this.receiver = receiver;
  }

  public MediaStreamTrack.MediaType getMediaType() {
    return mediaType;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }
}
