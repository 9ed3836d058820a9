// Stand-in for libwebrtc's MediaConstraints.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();
  public final List<KeyValuePair> optional = new ArrayList<>();

  /** True when mandatory or optional holds key with value "true" (used by PeerConnection). */
  boolean isTrue(String key) {
    for (List<KeyValuePair> list : List.of(mandatory, optional)) {
      for (KeyValuePair p : list) {
        if (p.key.equals(key) && "true".equalsIgnoreCase(p.value)) return true;
      }
    }
    return false;
  }
}
