package com.gallalio.android.RTSPStreaming;

import com.gallalio.android.RTMPPublisher.FlvMuxer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the RTSP server inside libstreaming.so (run by ShadowRTSPStreaming): one
 * ServerSocket on the given port serving rtsp://host:port/mount. It answers OPTIONS, DESCRIBE (SDP
 * with the parameter sets taken from the stream: H.264, or H.265 when hevc, plus MPEG4-GENERIC AAC
 * when an audio rate and channel count were given), SETUP (RTP over the RTSP connection,
 * interleaved, only), PLAY, GET_PARAMETER / SET_PARAMETER (keep-alive) and TEARDOWN; with a user
 * and a password every request but OPTIONS needs Basic authorization, as the app's HTTP server does.
 * Frames go out as RTP (single NAL units, FU-A / H.265 FU above 1400 bytes, RFC 3640 AAC), to each
 * playing session from the next key frame on. IStatusCallback: onPrepared on DESCRIBE (so the app
 * starts feeding frames; DESCRIBE then waits up to 5 s for the parameter sets), onConnection(id,
 * User-Agent, client host, true/false) and onSessionCount(playing sessions) when a session starts
 * or stops playing.
 */
final class RtspServer {
    static final int MTU = 1400;
    volatile IStatusCallback callback;
    private ServerSocket server;
    private String mount, realm, authorization;
    private boolean hevc;
    private int audioRate, audioChannels, audioClock;
    private final byte[][] params = new byte[3][];
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();

    final class Session implements Runnable {
        final Socket socket;
        final OutputStream out;
        final int id = ids.incrementAndGet(), ssrc = (int) System.nanoTime();
        final int[] channels = {0, 2};
        final int[] seq = new int[2];
        String userAgent = "";
        volatile boolean playing, waitingKey = true;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try (Socket s = socket) {
                InputStream in = new BufferedInputStream(s.getInputStream());
                while (true) {
                    int c = in.read();
                    if (c < 0) break;
                    if (c == '$') {
                        in.read();
                        in.skipNBytes(in.read() << 8 | in.read());
                        continue;
                    }
                    ByteArrayOutputStream line = new ByteArrayOutputStream();
                    line.write(c);
                    while (!line.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0) line.write(c);
                    if (!answer(line.toString(), in)) break;
                }
            } catch (IOException ignored) {
            }
            sessions.remove(this);
            if (playing) {
                playing = false;
                connection(this, false);
            }
        }

        /** Answers one request; false after TEARDOWN. */
        boolean answer(String request, InputStream in) throws IOException {
            String[] lines = request.split("\r\n");
            String[] first = lines[0].split(" ");
            Map<String, String> h = new HashMap<>();
            for (String l : lines) {
                int colon = l.indexOf(':');
                if (colon > 0) h.put(l.substring(0, colon).trim().toLowerCase(Locale.ROOT), l.substring(colon + 1).trim());
            }
            if (h.containsKey("content-length")) in.skipNBytes(Integer.parseInt(h.get("content-length")));
            if (h.containsKey("user-agent")) userAgent = h.get("user-agent");
            String method = first[0], url = first.length > 1 ? first[1] : "", cseq = h.getOrDefault("cseq", "0");
            String path = url.replaceFirst("^rtsp://[^/]*", "");
            if (method.equals("OPTIONS")) {
                reply(cseq, "200 OK", "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER, SET_PARAMETER\r\n", "");
            } else if (authorization != null && !authorization.equals(h.get("authorization"))) {
                reply(cseq, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"" + realm + "\"\r\n", "");
            } else if (!path.startsWith("/" + mount)) {
                reply(cseq, "404 Not Found", "", "");
            } else if (method.equals("DESCRIBE")) {
                IStatusCallback cb = callback;
                if (cb != null) cb.onPrepared();
                for (int i = 0; i < 100 && (params[1] == null || params[2] == null); i++) sleep();
                if (params[1] == null || params[2] == null) reply(cseq, "503 Service Unavailable", "", "");
                else reply(cseq, "200 OK", "Content-Base: " + url + "/\r\nContent-Type: application/sdp\r\n", sdp());
            } else if (method.equals("SETUP")) {
                String transport = h.getOrDefault("transport", "");
                int track = path.endsWith("trackID=1") ? 1 : 0;
                if (!transport.contains("TCP")) {
                    reply(cseq, "461 Unsupported Transport", "", "");
                    return true;
                }
                int at = transport.indexOf("interleaved=");
                if (at >= 0) channels[track] = Integer.parseInt(transport.substring(at + 12).split("[-;]")[0]);
                reply(cseq, "200 OK", "Transport: RTP/AVP/TCP;unicast;interleaved=" + channels[track] + "-" + (channels[track] + 1)
                        + "\r\nSession: " + id + ";timeout=60\r\n", "");
            } else if (method.equals("PLAY")) {
                reply(cseq, "200 OK", "Session: " + id + "\r\nRange: npt=0.000-\r\n", "");
                if (!playing) {
                    playing = true;
                    connection(this, true);
                }
            } else if (method.equals("TEARDOWN")) {
                reply(cseq, "200 OK", "Session: " + id + "\r\n", "");
                return false;
            } else if (method.equals("GET_PARAMETER") || method.equals("SET_PARAMETER")) {
                reply(cseq, "200 OK", "Session: " + id + "\r\n", "");
            } else {
                reply(cseq, "501 Not Implemented", "", "");
            }
            return true;
        }

        void reply(String cseq, String status, String headers, String body) throws IOException {
            String r = "RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\nServer: USB Camera\r\n" + headers
                    + (body.isEmpty() ? "" : "Content-Length: " + body.length() + "\r\n") + "\r\n" + body;
            synchronized (out) {
                out.write(r.getBytes());
            }
        }

        /** One interleaved RTP packet on the track's channel. */
        void rtp(int track, boolean marker, long timestamp, byte[] head, byte[] data, int offset, int length) throws IOException {
            int size = 12 + head.length + length;
            ByteBuffer p = ByteBuffer.allocate(4 + size);
            p.put((byte) '$').put((byte) channels[track]).putShort((short) size);
            p.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | 96 + track)).putShort((short) seq[track]++)
                    .putInt((int) timestamp).putInt(ssrc + track).put(head).put(data, offset, length);
            synchronized (out) {
                out.write(p.array());
            }
        }
    }

    /** Binds the port and starts accepting; false when the port cannot be bound. */
    synchronized boolean start(String mount, String realm, String user, String password, int port, boolean hevc, int audioRate, int audioChannels) {
        try {
            server = new ServerSocket(port);
        } catch (IOException e) {
            return false;
        }
        this.mount = mount;
        this.realm = realm.isEmpty() ? mount : realm;
        this.hevc = hevc;
        this.audioRate = audioRate;
        this.audioChannels = audioChannels;
        authorization = user.isEmpty() || password.isEmpty() ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
        params[0] = params[1] = params[2] = null;
        ServerSocket s = server;
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Session session = new Session(s.accept());
                    sessions.add(session);
                    Thread st = new Thread(session, "RTSP session " + session.id);
                    st.setDaemon(true);
                    st.start();
                }
            } catch (IOException ignored) {
            }
        }, "RTSP server " + port);
        t.setDaemon(true);
        t.start();
        return true;
    }

    synchronized void stop() {
        if (server == null) return;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        server = null;
        for (Session s : sessions) {
            try {
                s.socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    synchronized boolean isRunning() {
        return server != null;
    }

    /** One access unit (its NAL units without start codes or lengths); timestamp in µs. */
    void video(List<byte[]> nals, long timestampUs, boolean key) {
        for (byte[] n : nals) {
            int type = hevc ? n[0] >> 1 & 0x3f : n[0] & 0x1f;
            int index = hevc ? type - 32 : type - 6;
            if (index >= (hevc ? 0 : 1) && index <= 2) params[index] = n;
        }
        long ts = timestampUs * 9 / 100;
        for (Session s : sessions) {
            if (!s.playing || s.waitingKey && !key) continue;
            s.waitingKey = false;
            try {
                for (int i = 0; i < nals.size(); i++) {
                    byte[] n = nals.get(i);
                    boolean last = i == nals.size() - 1;
                    int header = hevc ? 2 : 1;
                    if (n.length <= MTU) {
                        s.rtp(0, last, ts, new byte[0], n, 0, n.length);
                        continue;
                    }
                    for (int off = header; off < n.length; off += MTU) {
                        int len = Math.min(MTU, n.length - off);
                        int fu = (off == header ? 0x80 : 0) | (off + len == n.length ? 0x40 : 0);
                        byte[] head = hevc ? new byte[]{(byte) (n[0] & 0x81 | 49 << 1), n[1], (byte) (fu | n[0] >> 1 & 0x3f)}
                                : new byte[]{(byte) (n[0] & 0xe0 | 28), (byte) (fu | n[0] & 0x1f)};
                        s.rtp(0, last && off + len == n.length, ts, head, n, off, len);
                    }
                }
            } catch (IOException e) {
                close(s);
            }
        }
    }

    /** One raw AAC frame (ADTS header already stripped). */
    void audio(byte[] aac) {
        if (audioRate <= 0 || audioChannels <= 0) return;
        audioClock += 1024;
        byte[] head = {0, 16, (byte) (aac.length >> 5), (byte) (aac.length << 3)};
        for (Session s : sessions) {
            if (!s.playing || s.waitingKey) continue;
            try {
                s.rtp(1, true, audioClock, head, aac, 0, aac.length);
            } catch (IOException e) {
                close(s);
            }
        }
    }

    private String sdp() {
        Base64.Encoder b64 = Base64.getEncoder();
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 1 IN IP4 0.0.0.0\r\ns=").append(realm)
                .append("\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=control:*\r\nm=video 0 RTP/AVP 96\r\n");
        if (hevc) {
            sdp.append("a=rtpmap:96 H265/90000\r\na=fmtp:96 sprop-vps=").append(params[0] == null ? "" : b64.encodeToString(params[0]))
                    .append(";sprop-sps=").append(b64.encodeToString(params[1])).append(";sprop-pps=").append(b64.encodeToString(params[2]));
        } else {
            sdp.append("a=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1;profile-level-id=")
                    .append(String.format("%02X%02X%02X", params[1][1], params[1][2], params[1][3]))
                    .append(";sprop-parameter-sets=").append(b64.encodeToString(params[1])).append(',').append(b64.encodeToString(params[2]));
        }
        sdp.append("\r\na=control:trackID=0\r\n");
        if (audioRate > 0 && audioChannels > 0) {
            byte[] asc = FlvMuxer.asc(audioRate, audioChannels);
            sdp.append("m=audio 0 RTP/AVP 97\r\na=rtpmap:97 MPEG4-GENERIC/").append(audioRate).append('/').append(audioChannels)
                    .append("\r\na=fmtp:97 streamtype=5;profile-level-id=15;mode=AAC-hbr;config=")
                    .append(String.format("%02X%02X", asc[0], asc[1]))
                    .append(";sizelength=13;indexlength=3;indexdeltalength=3\r\na=control:trackID=1\r\n");
        }
        return sdp.toString();
    }

    private void connection(Session s, boolean connected) {
        IStatusCallback cb = callback;
        if (cb == null) return;
        cb.onConnection(s.id, s.userAgent, s.socket.getInetAddress().getHostAddress(), connected);
        int n = 0;
        for (Session x : sessions) if (x.playing) n++;
        cb.onSessionCount(n);
    }

    private static void close(Session s) {
        try {
            s.socket.close();
        } catch (IOException ignored) {
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException ignored) {
        }
    }

    static List<byte[]> lengthPrefixed(ByteBuffer buf, int len) {
        List<byte[]> out = new ArrayList<>();
        for (int p = 0; p + 4 <= len; ) {
            int n = buf.getInt(p);
            byte[] nal = new byte[n];
            buf.duplicate().position(p + 4).get(nal);
            out.add(nal);
            p += 4 + n;
        }
        return out;
    }
}
