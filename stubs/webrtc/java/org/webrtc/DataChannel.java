// Stand-in for libwebrtc's DataChannel: messages travel framed over its PeerConnection's loopback TCP socket.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DataChannel {
  public static class Init {
    public boolean ordered = true;
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }

  public enum State { CONNECTING, OPEN, CLOSED }

  private final PeerConnection pc;
  private final String label;
  private final List<Buffer> pending = new ArrayList<>();
  private Observer observer;
  private boolean missedStateChange; // a local channel that changed state before registerObserver
  volatile State state;
  /** Id in the socket frames; -1 until announced to the other side. */
  volatile int id;

  DataChannel(PeerConnection pc, String label, int id, State state) {
    this.pc = pc;
    this.label = label;
    this.id = id;
    this.state = state;
  }

  public String label() {
    return label;
  }

  public State state() {
    return state;
  }

  public void registerObserver(Observer observer) {
    boolean replay;
    synchronized (this) {
      this.observer = observer;
      replay = missedStateChange;
      missedStateChange = false;
    }
    pc.post(() -> {
      if (replay) observer.onStateChange();
      deliver(null); // messages that came before the observer
    });
  }

  public boolean send(Buffer buffer) {
    if (state != State.OPEN) return false;
    ByteBuffer data = buffer.data.duplicate();
    byte[] bytes = new byte[data.remaining()];
    data.get(bytes);
    return pc.writeFrame(buffer.binary ? PeerConnection.BINARY : PeerConnection.TEXT, id, bytes);
  }

  public void dispose() {
    pc.closeChannel(this, true);
  }

  /** On the signaling thread: hands queued and new messages to the observer, in order. */
  void deliver(Buffer buffer) {
    Observer o;
    List<Buffer> todo;
    synchronized (this) {
      if (buffer != null) pending.add(buffer);
      if (observer == null || pending.isEmpty()) return;
      o = observer;
      todo = new ArrayList<>(pending);
      pending.clear();
    }
    for (Buffer b : todo) o.onMessage(b);
  }

  /** Moves to newState; true if it changed. The observer is told on the signaling thread. */
  boolean changeState(State newState) {
    synchronized (this) {
      if (state == newState || state == State.CLOSED) return false;
      state = newState;
    }
    pc.post(() -> {
      Observer o;
      synchronized (this) {
        o = observer;
        missedStateChange = o == null;
      }
      if (o != null) o.onStateChange();
    });
    return true;
  }
}
