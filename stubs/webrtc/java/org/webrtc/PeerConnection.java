// Stand-in for libwebrtc's PeerConnection: media is a plain stand-in (SDP only names the kinds);
// the data channels of a connected pair travel over ONE loopback TCP socket.
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class PeerConnection {
  public enum IceConnectionState { CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum IceGatheringState { GATHERING, COMPLETE }

  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }

  public enum SdpSemantics { UNIFIED_PLAN }

  public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

  public enum IceTransportsType { ALL }

  public enum BundlePolicy { MAXBUNDLE }

  public enum RtcpMuxPolicy { REQUIRE }

  public enum TcpCandidatePolicy { ENABLED }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String uri) {
      return new Builder(uri);
    }

    public static class Builder {
      private final String uri;
      private String username = "";
      private String password = "";

      private Builder(String uri) {
        this.uri = uri;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(Collections.singletonList(uri), username, password);
      }
    }
  }

  /** The ICE servers are accepted and ignored: pairing is always over loopback. */
  public static class RTCConfiguration {
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_CONTINUALLY;
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;
    public BundlePolicy bundlePolicy = BundlePolicy.MAXBUNDLE;
    public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
    public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;

    public RTCConfiguration(List<IceServer> iceServers) {}
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onTrack(RtpTransceiver transceiver) {}
  }

  // Socket frames: type byte, channel id int, payload length int, payload.
  static final int TEXT = 0, BINARY = 1, OPEN = 2, CLOSE = 3, PING = 4, PONG = 5;
  private static final int MAGIC = 0x57; // first byte of the connect handshake
  private static final long ANSWERER_FALLBACK_MS = 300;

  private final Observer observer;
  private final ThreadPoolExecutor signaling =
      new ThreadPoolExecutor(1, 1, 2, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
          r -> daemon(r, "pc-signaling"));
  private final String sessionId = Long.toString(Math.abs(UUID.randomUUID().getLeastSignificantBits()));
  private final AtomicLong bytesSent = new AtomicLong();
  private final AtomicLong bytesReceived = new AtomicLong();

  // Guarded by this.
  private boolean closed;
  private Boolean offerer; // fixed by the first local description
  private ServerSocket server;
  private int localPort;
  private String remoteHost;
  private int remotePort;
  private boolean outgoingStarted;
  private boolean incomingAccepted;
  private Socket socket;
  private DataOutputStream out;
  private boolean gone;
  private int nextChannelId;
  private final List<DataChannel> channels = new ArrayList<>();
  private final Map<Integer, DataChannel> channelsById = new HashMap<>();
  private final Map<String, String[]> localMedia = new LinkedHashMap<>(); // kind -> {stream, track}
  private final Set<String> negotiatedKinds = new HashSet<>();
  private final Set<String> announcedRemoteKinds = new HashSet<>();
  private SessionDescription remoteDescription;
  private Map<String, String[]> remoteSections = Collections.emptyMap();
  private String iceUfrag = newToken();
  private int sdpVersion = 1;
  private volatile double rttSeconds;

  PeerConnection(Observer observer) {
    this.observer = observer;
    signaling.allowCoreThreadTimeOut(true);
  }

  // ── Media and data channels ───────────────────────────────────────────────────────────────

  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    if (track == null) throw new IllegalArgumentException("track is null");
    synchronized (this) {
      String stream = streamIds == null || streamIds.isEmpty() ? "-" : streamIds.get(0);
      // Only one track per kind is kept, so a second audio track replaces the first in the offer's
      // SDP, where libwebrtc would add another sender.
      localMedia.put(kindOf(track), new String[] {stream, track.id()});
    }
    return new RtpSender();
  }

  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    DataChannel channel = new DataChannel(this, label, -1, DataChannel.State.CONNECTING);
    boolean joined;
    synchronized (this) {
      if (closed) return null;
      channels.add(channel);
      joined = out != null && !gone;
    }
    if (joined) post(() -> openLocalChannel(channel));
    return channel;
  }

  // ── Session descriptions ──────────────────────────────────────────────────────────────────

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    post(() -> {
      String sdp;
      synchronized (this) {
        if (closed) sdp = null;
        else {
          Map<String, String> dirs = new LinkedHashMap<>();
          for (String kind : new String[] {"audio", "video"}) {
            String cap = Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
            if (localMedia.containsKey(kind) || negotiatedKinds.contains(kind)
                || (constraints != null && constraints.isTrue("OfferToReceive" + cap))) {
              dirs.put(kind, localMedia.containsKey(kind) ? "sendrecv" : "recvonly");
            }
          }
          if (!channels.isEmpty() || negotiatedKinds.contains("application")) dirs.put("application", "");
          // IceRestart only renews the ufrag written into the SDP; a socket that has already
          // joined stays in use and later candidates are ignored, whereas libwebrtc gathers fresh
          // candidates and can move the connection.
          if (constraints != null && constraints.isTrue("IceRestart")) iceUfrag = newToken();
          sdp = buildSdp(dirs);
        }
      }
      if (sdp == null) sdpObserver.onCreateFailure("PeerConnection is closed");
      else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
    });
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    post(() -> {
      String sdp = null;
      synchronized (this) {
        if (!closed && remoteDescription != null && remoteDescription.type == SessionDescription.Type.OFFER) {
          Map<String, String> dirs = new LinkedHashMap<>();
          for (Map.Entry<String, String[]> e : remoteSections.entrySet()) {
            boolean send = localMedia.containsKey(e.getKey());
            boolean recv = e.getValue()[0].startsWith("send");
            dirs.put(e.getKey(), send && recv ? "sendrecv" : send ? "sendonly" : recv ? "recvonly" : "inactive");
          }
          sdp = buildSdp(dirs);
        }
      }
      if (sdp == null) sdpObserver.onCreateFailure("No remote offer to answer");
      else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    });
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    post(() -> {
      String error = null;
      int port = 0;
      synchronized (this) {
        if (closed) error = "PeerConnection is closed";
        else if (sdp == null || !isSdp(sdp.description)) error = "Invalid local description";
        else {
          if (offerer == null) offerer = sdp.type == SessionDescription.Type.OFFER;
          negotiatedKinds.addAll(parseSections(sdp.description).keySet());
          if (socket == null) {
            try {
              if (server == null) {
                server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                localPort = server.getLocalPort();
                ServerSocket ss = server;
                daemon(() -> acceptLoop(ss), "pc-accept").start();
              }
              port = localPort;
            } catch (IOException e) {
              error = "Cannot listen on loopback: " + e;
            }
          }
        }
      }
      if (error != null) {
        sdpObserver.onSetFailure(error);
        return;
      }
      observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
          ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
      sdpObserver.onSetSuccess();
      // Unlike libwebrtc's gathering, exactly one loopback TCP host candidate on the listening
      // port is reported, with GATHERING and COMPLETE back to back, and only while no socket has
      // joined; a description set after joining reports no candidate at all.
      if (port > 0) {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceCandidate(
            new IceCandidate("0", 0, "candidate:1 1 tcp 2122260223 127.0.0.1 " + port + " typ host"));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
      }
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    post(() -> {
      String error = null;
      boolean joined = false;
      synchronized (this) {
        if (closed) error = "PeerConnection is closed";
        else if (sdp == null || !isSdp(sdp.description)) error = "Invalid remote description";
        else {
          remoteDescription = sdp;
          remoteSections = parseSections(sdp.description);
          negotiatedKinds.addAll(remoteSections.keySet());
          joined = out != null && !gone;
        }
      }
      if (error != null) {
        sdpObserver.onSetFailure(error);
        return;
      }
      observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
          ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
      // libwebrtc reports remote tracks while it applies the remote description; here they come
      // only once the socket has joined, from this line or from onJoined, and each media kind only
      // once.
      if (joined) announceRemoteTracks();
      sdpObserver.onSetSuccess();
    });
  }

  public synchronized SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  /** Takes the peer's loopback host candidate; the offering side connects to it. */
  public boolean addIceCandidate(IceCandidate candidate) {
    String host;
    int port;
    try {
      String[] f = candidate.sdp.trim().split("\\s+");
      host = f[4];
      port = Integer.parseInt(f[5]);
    } catch (RuntimeException e) {
      return false;
    }
    boolean connectNow;
    synchronized (this) {
      if (closed) return false;
      if (socket != null) return true; // already joined: e.g. a candidate after an ICE restart
      remoteHost = host;
      remotePort = port;
      connectNow = Boolean.TRUE.equals(offerer);
    }
    daemon(() -> connect(host, port, connectNow), "pc-connect").start();
    return true;
  }

  // ── Stats and teardown ────────────────────────────────────────────────────────────────────

  public void getStats(RTCStatsCollectorCallback callback) {
    sendPing();
    Runnable task = () -> callback.onStatsDelivered(statsReport());
    if (!post(task)) task.run();
  }

  public void close() {
    List<DataChannel> open;
    Closeable s;
    Closeable ss;
    synchronized (this) {
      if (closed) return;
      closed = true;
      open = new ArrayList<>(channels);
      channels.clear();
      channelsById.clear();
      s = socket;
      ss = server;
      server = null;
    }
    for (DataChannel c : open) c.changeState(DataChannel.State.CLOSED);
    closeQuietly(s); // the peer reads end-of-stream
    closeQuietly(ss);
    signaling.shutdown(); // queued callbacks still run, then the thread ends
  }

  public void dispose() {
    close();
  }

  // ── Internals ─────────────────────────────────────────────────────────────────────────────

  private static Thread daemon(Runnable r, String name) {
    Thread t = new Thread(r, name);
    t.setDaemon(true);
    return t;
  }

  private static String newToken() {
    return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
  }

  private static void closeQuietly(Closeable c) {
    try {
      if (c != null) c.close();
    } catch (IOException ignored) {
      // nothing to do
    }
  }

  private static boolean isSdp(String text) {
    return text != null && text.trim().startsWith("v=0");
  }

  private static String kindOf(MediaStreamTrack track) {
    return track instanceof AudioTrack ? "audio" : "video";
  }

  /** Runs r on this connection's signaling thread; false once the connection is closed down. */
  boolean post(Runnable r) {
    try {
      signaling.execute(() -> {
        try {
          r.run();
        } catch (Throwable t) {
          t.printStackTrace();
        }
      });
      return true;
    } catch (RejectedExecutionException e) {
      return false;
    }
  }

  private synchronized boolean isClosed() {
    return closed;
  }

  /** kind -> {direction, stream id, track id}, in m-line order. */
  private static Map<String, String[]> parseSections(String sdp) {
    Map<String, String[]> sections = new LinkedHashMap<>();
    String[] current = null;
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("m=")) {
        String kind = line.substring(2).split(" ")[0];
        current = new String[] {"sendrecv", "stream", kind + "-remote"};
        sections.put(kind, current);
      } else if (current != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
        current[0] = line.substring(2);
      } else if (current != null && line.startsWith("a=msid:")) {
        String[] ids = line.substring(7).trim().split(" ");
        current[1] = ids[0];
        if (ids.length > 1) current[2] = ids[1];
      }
    }
    return sections;
  }

  /** Called with the lock held. dirs: kind -> direction ("" for the data channel section). */
  private String buildSdp(Map<String, String> dirs) {
    StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ')
        .append(sdpVersion++).append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    if (!dirs.isEmpty()) {
      sdp.append("a=group:BUNDLE");
      for (int i = 0; i < dirs.size(); i++) sdp.append(' ').append(i);
      sdp.append("\r\n");
    }
    sdp.append("a=ice-ufrag:").append(iceUfrag).append("\r\na=ice-pwd:").append(iceUfrag)
        .append(sessionId).append("\r\n");
    int mid = 0;
    for (Map.Entry<String, String> e : dirs.entrySet()) {
      String kind = e.getKey();
      if (kind.equals("application")) {
        sdp.append("m=application 9 TCP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 127.0.0.1\r\n")
            .append("a=mid:").append(mid++).append("\r\na=sctp-port:5000\r\n");
        continue;
      }
      boolean audio = kind.equals("audio");
      sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? 111 : 96)
          .append("\r\nc=IN IP4 127.0.0.1\r\na=mid:").append(mid++).append("\r\na=")
          .append(e.getValue()).append("\r\n");
      String[] local = localMedia.get(kind);
      if (local != null && e.getValue().startsWith("send")) {
        sdp.append("a=msid:").append(local[0]).append(' ').append(local[1]).append("\r\n");
      }
      // Each media section lists a single codec, opus for audio or VP8 for video, rather than
      // libwebrtc's codec list, and no audio or video is ever carried.
      sdp.append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
    }
    return sdp.toString();
  }

  /** Signaling thread: one remote track per media kind the peer sends, reported once. */
  private void announceRemoteTracks() {
    List<AudioTrack> audio = new ArrayList<>();
    List<VideoTrack> video = new ArrayList<>();
    String stream = "stream";
    List<RtpTransceiver> transceivers = new ArrayList<>();
    synchronized (this) {
      for (Map.Entry<String, String[]> e : remoteSections.entrySet()) {
        String kind = e.getKey();
        String[] info = e.getValue();
        boolean media = kind.equals("audio") || kind.equals("video");
        if (!media || !info[0].startsWith("send") || !announcedRemoteKinds.add(kind)) continue;
        stream = info[1];
        MediaStreamTrack track;
        if (kind.equals("audio")) audio.add((AudioTrack) (track = new AudioTrack(info[2])));
        else video.add((VideoTrack) (track = new VideoTrack(info[2])));
        transceivers.add(new RtpTransceiver(kind.equals("audio")
            ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
            new RtpReceiver(track)));
      }
    }
    for (RtpTransceiver t : transceivers) observer.onTrack(t);
    if (!transceivers.isEmpty()) observer.onAddStream(new MediaStream(stream, audio, video));
  }

  /**
   * Loopback pairing. The offerer connects to the answerer's candidate; the answerer connects to
   * the offerer's only as a fallback when nothing joined shortly after. The accepting side answers
   * the handshake: the answerer always takes the offerer's socket, the offerer takes the
   * answerer's only while it has no socket of its own under way, so both ends pick the same one.
   */
  private void connect(String host, int port, boolean now) {
    if (!now) {
      try {
        Thread.sleep(ANSWERER_FALLBACK_MS);
      } catch (InterruptedException e) {
        return;
      }
    }
    boolean asOfferer;
    synchronized (this) {
      if (closed || socket != null || incomingAccepted || outgoingStarted || offerer == null) return;
      outgoingStarted = true;
      asOfferer = offerer;
    }
    Socket s = new Socket();
    try {
      s.connect(new InetSocketAddress(host, port), 5000);
      s.setSoTimeout(5000);
      OutputStream o = s.getOutputStream();
      o.write(new byte[] {(byte) MAGIC, (byte) (asOfferer ? 1 : 0)});
      o.flush();
      if (s.getInputStream().read() != 1) throw new IOException("peer declined the socket");
      s.setSoTimeout(0);
      join(s, 1, 2);
    } catch (IOException e) {
      closeQuietly(s);
      synchronized (this) {
        outgoingStarted = false;
      }
    }
  }

  private void acceptLoop(ServerSocket ss) {
    while (true) {
      Socket s;
      try {
        s = ss.accept();
      } catch (IOException e) {
        return; // closed after joining or on close()
      }
      try {
        s.setSoTimeout(5000);
        int magic = s.getInputStream().read();
        int role = s.getInputStream().read();
        boolean accept;
        synchronized (this) {
          boolean clientIsOfferer = role == 1;
          accept = magic == MAGIC && role >= 0 && !closed && socket == null && !incomingAccepted
              && offerer != null && offerer != clientIsOfferer && (clientIsOfferer || !outgoingStarted);
          if (accept) incomingAccepted = true;
        }
        s.getOutputStream().write(accept ? 1 : 0);
        s.getOutputStream().flush();
        if (!accept) {
          s.close();
          continue;
        }
        s.setSoTimeout(0);
        join(s, 2, 1);
      } catch (IOException e) {
        closeQuietly(s);
      }
    }
  }

  private void join(Socket s, int handshakeRead, int handshakeWritten) throws IOException {
    DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
    ServerSocket ss;
    synchronized (this) {
      if (closed || socket != null) {
        s.close();
        return;
      }
      socket = s;
      out = o;
      ss = server;
      server = null;
      nextChannelId = Boolean.TRUE.equals(offerer) ? 0 : 1;
      if (remotePort == 0) {
        remoteHost = s.getInetAddress().getHostAddress();
        remotePort = s.getPort();
      }
    }
    bytesReceived.addAndGet(handshakeRead);
    bytesSent.addAndGet(handshakeWritten);
    closeQuietly(ss);
    post(this::onJoined); // queued before any frame the reader posts
    daemon(() -> readLoop(s), "pc-reader").start();
  }

  private void onJoined() {
    if (isClosed()) return;
    observer.onIceConnectionChange(IceConnectionState.CHECKING);
    // CHECKING and CONNECTED are reported together as soon as the socket joins; COMPLETED, which
    // libwebrtc can report, is never reached here.
    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    announceRemoteTracks();
    List<DataChannel> local;
    synchronized (this) {
      local = new ArrayList<>(channels);
    }
    for (DataChannel c : local) {
      if (c.id < 0) openLocalChannel(c);
    }
    sendPing();
  }

  /** Signaling thread: announces a locally created channel to the peer, then opens it. */
  private void openLocalChannel(DataChannel c) {
    synchronized (this) {
      if (closed || gone || c.id >= 0 || c.state != DataChannel.State.CONNECTING) return;
      c.id = nextChannelId;
      nextChannelId += 2;
      channelsById.put(c.id, c);
    }
    if (writeFrame(OPEN, c.id, c.label().getBytes(StandardCharsets.UTF_8))) {
      c.changeState(DataChannel.State.OPEN);
    }
  }

  void closeChannel(DataChannel c, boolean tellPeer) {
    int id = c.id;
    synchronized (this) {
      channels.remove(c);
      channelsById.remove(id);
    }
    boolean wasOpen = c.state == DataChannel.State.OPEN;
    if (c.changeState(DataChannel.State.CLOSED) && wasOpen && tellPeer && id >= 0) {
      writeFrame(CLOSE, id, new byte[0]);
    }
  }

  boolean writeFrame(int type, int id, byte[] payload) {
    DataOutputStream o;
    synchronized (this) {
      o = closed || gone ? null : out;
    }
    if (o == null) return false;
    synchronized (o) {
      try {
        o.writeByte(type);
        o.writeInt(id);
        o.writeInt(payload.length);
        o.write(payload);
        o.flush();
      } catch (IOException e) {
        return false;
      }
    }
    bytesSent.addAndGet(9 + payload.length);
    return true;
  }

  private void sendPing() {
    writeFrame(PING, 0, ByteBuffer.allocate(8).putLong(System.nanoTime()).array());
  }

  private void readLoop(Socket s) {
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
      while (true) {
        int type = in.read();
        if (type < 0) break;
        int id = in.readInt();
        int length = in.readInt();
        if (length < 0) break;
        byte[] payload = new byte[length];
        in.readFully(payload);
        bytesReceived.addAndGet(9 + length);
        post(() -> onFrame(type, id, payload));
      }
    } catch (IOException ignored) {
      // treated like end of stream
    }
    post(this::onPeerGone);
  }

  private void onFrame(int type, int id, byte[] payload) {
    DataChannel c;
    synchronized (this) {
      if (closed) return;
      c = channelsById.get(id);
    }
    switch (type) {
      case TEXT:
      case BINARY:
        if (c != null) c.deliver(new DataChannel.Buffer(ByteBuffer.wrap(payload), type == BINARY));
        break;
      case OPEN:
        c = new DataChannel(this, new String(payload, StandardCharsets.UTF_8), id, DataChannel.State.OPEN);
        synchronized (this) {
          channels.add(c);
          channelsById.put(id, c);
        }
        observer.onDataChannel(c);
        break;
      case CLOSE:
        if (c != null) closeChannel(c, false);
        break;
      case PING:
        writeFrame(PONG, 0, payload);
        break;
      case PONG:
        rttSeconds = (System.nanoTime() - ByteBuffer.wrap(payload).getLong()) / 1e9;
        break;
      default:
        break;
    }
  }

  private void onPeerGone() {
    List<DataChannel> open;
    Closeable s;
    synchronized (this) {
      if (closed || gone) return;
      gone = true;
      open = new ArrayList<>(channels);
      s = socket;
    }
    closeQuietly(s);
    observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
    for (DataChannel c : open) closeChannel(c, false);
    post(() -> {
      if (!isClosed()) observer.onIceConnectionChange(IceConnectionState.CLOSED);
    });
  }

  private RTCStatsReport statsReport() {
    BigInteger sent = BigInteger.valueOf(bytesSent.get());
    BigInteger received = BigInteger.valueOf(bytesReceived.get());
    Map<String, RTCStats> stats = new LinkedHashMap<>();
    synchronized (this) {
      if (localPort > 0) addCandidate(stats, "local-candidate", "127.0.0.1", localPort);
      if (remotePort > 0) addCandidate(stats, "remote-candidate", remoteHost, remotePort);
      if (socket != null) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("state", gone || closed ? "failed" : "succeeded");
        m.put("nominated", true);
        m.put("localCandidateId", "RTCIceCandidate_local");
        m.put("remoteCandidateId", "RTCIceCandidate_remote");
        // Round-trip time comes from this class's own PING and PONG frames on the socket, 0 until
        // the first PONG arrives, not from ICE connectivity checks as in libwebrtc.
        m.put("currentRoundTripTime", rttSeconds);
        m.put("bytesSent", sent);
        m.put("bytesReceived", received);
        put(stats, new RTCStats("candidate-pair", "RTCIceCandidatePair_local_remote", m));
      }
    }
    // Byte counts here are all socket traffic, handshake and data-channel frames included, and
    // packetsLost and jitter are fixed at 0, so these inbound and outbound entries do not measure
    // RTP media as libwebrtc's do.
    Map<String, Object> in = new LinkedHashMap<>();
    in.put("bytesReceived", received);
    in.put("packetsLost", 0);
    in.put("jitter", 0.0);
    put(stats, new RTCStats("inbound-rtp", "RTCInboundRTPStream", in));
    Map<String, Object> outbound = new LinkedHashMap<>();
    outbound.put("bytesSent", sent);
    put(stats, new RTCStats("outbound-rtp", "RTCOutboundRTPStream", outbound));
    return new RTCStatsReport(stats);
  }

  private static void addCandidate(Map<String, RTCStats> stats, String type, String ip, int port) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("candidateType", "host");
    m.put("address", ip);
    m.put("ip", ip);
    m.put("port", port);
    m.put("protocol", "tcp");
    put(stats, new RTCStats(type, type.equals("local-candidate")
        ? "RTCIceCandidate_local" : "RTCIceCandidate_remote", m));
  }

  private static void put(Map<String, RTCStats> stats, RTCStats s) {
    stats.put(s.getId(), s);
  }
}
