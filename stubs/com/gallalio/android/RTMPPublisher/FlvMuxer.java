package com.gallalio.android.RTMPPublisher;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the FLV muxer inside libRTMPPublisher.so, shared by the FlvPublisher and
 * RTMPPublisher shadows (its static helpers also serve the RTSP stand-in). Every method returns one
 * complete FLV tag followed by its 4-byte PreviousTagSize: onMetaData (AMF0), the video sequence
 * header (H.264 AVCDecoderConfigurationRecord built from Annex-B SPS/PPS; HEVC hvcC and AV1 av1C as
 * Enhanced-RTMP 'hvc1' / 'av01' tags), the AAC AudioSpecificConfig, and media tags (length-prefixed
 * video, ADTS audio with its header stripped). Timestamps in µs are rebased to ms from the first
 * packet after setMeta.
 */
public final class FlvMuxer {
    static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    ByteBuffer meta, videoHeader, audioHeader;
    int codec;
    long baseUs = -1;

    /** codec: 0 H.264, 1 HEVC, 2 AV1 (the wrappers' mainDtsCodecId). */
    synchronized ByteBuffer setMeta(int width, int height, int rate, int channels, int codec) {
        this.codec = codec;
        baseUs = -1;
        videoHeader = audioHeader = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(2);
        amfKey(b, "onMetaData");
        b.write(8);
        b.write(0); b.write(0); b.write(0); b.write(0);
        if (width > 0 && height > 0) {
            amfNumber(b, "width", width);
            amfNumber(b, "height", height);
            amfNumber(b, "videocodecid", codec == 0 ? 7 : fourcc(codec));
        }
        if (rate > 0 && channels > 0) {
            amfNumber(b, "audiocodecid", 10);
            amfNumber(b, "audiosamplerate", rate);
            amfNumber(b, "audiosamplesize", 16);
            amfKey(b, "stereo");
            b.write(1);
            b.write(channels > 1 ? 1 : 0);
        }
        b.write(0); b.write(0); b.write(9);
        return meta = tag(18, 0, b.toByteArray());
    }

    /** raw: Annex-B VPS/SPS/PPS (H.264, HEVC) or the AV1 sequence header OBU / av1C record. */
    synchronized ByteBuffer setVideoHeader(ByteBuffer raw, int len) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (codec == 0) {
            List<byte[]> sps = new ArrayList<>(), pps = new ArrayList<>();
            for (byte[] n : nals(raw, len)) {
                if ((n[0] & 0x1f) == 7) sps.add(n);
                if ((n[0] & 0x1f) == 8) pps.add(n);
            }
            byte[] s = sps.get(0);
            b.write(0x17); b.write(0); b.write(0); b.write(0); b.write(0);
            b.write(1); b.write(s[1]); b.write(s[2]); b.write(s[3]); b.write(0xff);
            b.write(0xe0 | sps.size());
            for (byte[] n : sps) lengthPrefixed(b, n);
            b.write(pps.size());
            for (byte[] n : pps) lengthPrefixed(b, n);
        } else if (codec == 1) {
            exHeader(b, 1, 0);
            List<byte[]> list = nals(raw, len);
            byte[] sps = null;
            for (byte[] n : list) if ((n[0] >> 1 & 0x3f) == 33) sps = unescape(n);
            b.write(1);
            b.write(sps, 3, 12);
            b.write(0xf0); b.write(0); b.write(0xfc); b.write(0xfd); b.write(0xf8); b.write(0xf8); b.write(0); b.write(0);
            b.write(((sps[2] >> 1 & 7) + 1) << 3 | (sps[2] & 1) << 2 | 3);
            b.write(list.size());
            for (byte[] n : list) {
                b.write(0x80 | n[0] >> 1 & 0x3f);
                b.write(0); b.write(1);
                lengthPrefixed(b, n);
            }
        } else {
            exHeader(b, 1, 0);
            byte[] obu = bytes(raw, len);
            if ((obu[0] & 0xff) != 0x81) {
                int p = 1 + ((obu[0] & 4) != 0 ? 1 : 0);
                if ((obu[0] & 2) != 0) while ((obu[p++] & 0x80) != 0) ;
                int bit = p * 8, profile = bits(obu, bit, 3), level = 31;
                if (bits(obu, bit + 4, 1) == 1) level = bits(obu, bit + 5, 5);
                else if (bits(obu, bit + 5, 1) == 0) level = bits(obu, bit + 7 + 5 + 12, 5);
                b.write(0x81); b.write(profile << 5 | level); b.write(0x0c); b.write(0);
            }
            b.write(obu, 0, obu.length);
        }
        return videoHeader = tag(9, 0, b.toByteArray());
    }

    synchronized ByteBuffer setAacHeader(int rate, int channels) {
        byte[] asc = asc(rate, channels);
        return audioHeader = tag(8, 0, new byte[]{(byte) 0xaf, 0, asc[0], asc[1]});
    }

    /** data: length-prefixed NAL units (H.264, HEVC) or AV1 OBUs. */
    synchronized ByteBuffer video(ByteBuffer data, int len, boolean key, long tsUs) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (codec == 0) {
            b.write(key ? 0x17 : 0x27); b.write(1); b.write(0); b.write(0); b.write(0);
        } else {
            exHeader(b, key ? 1 : 2, codec == 1 ? 3 : 1);
        }
        byte[] d = bytes(data, len);
        b.write(d, 0, d.length);
        return tag(9, ms(tsUs), b.toByteArray());
    }

    synchronized ByteBuffer audio(ByteBuffer adts, int len, long tsUs) {
        byte[] raw = stripAdts(bytes(adts, len));
        byte[] body = new byte[raw.length + 2];
        body[0] = (byte) 0xaf;
        body[1] = 1;
        System.arraycopy(raw, 0, body, 2, raw.length);
        return tag(8, ms(tsUs), body);
    }

    private long ms(long tsUs) {
        if (baseUs < 0) baseUs = tsUs;
        return Math.max(0, tsUs - baseUs) / 1000;
    }

    private void exHeader(ByteArrayOutputStream b, int frameType, int packetType) {
        b.write(0x80 | frameType << 4 | packetType);
        int f = fourcc(codec);
        b.write(f >>> 24); b.write(f >> 16 & 0xff); b.write(f >> 8 & 0xff); b.write(f & 0xff);
    }

    private static int fourcc(int codec) {
        return codec == 1 ? 0x68766331 : 0x61763031;
    }

    static ByteBuffer tag(int type, long ms, byte[] body) {
        ByteBuffer t = ByteBuffer.allocateDirect(11 + body.length + 4);
        t.put((byte) type).put((byte) (body.length >> 16)).put((byte) (body.length >> 8)).put((byte) body.length);
        t.put((byte) (ms >> 16)).put((byte) (ms >> 8)).put((byte) ms).put((byte) (ms >> 24));
        t.put((byte) 0).put((byte) 0).put((byte) 0).put(body).putInt(11 + body.length);
        t.flip();
        return t;
    }

    private static void amfKey(ByteArrayOutputStream b, String key) {
        b.write(key.length() >> 8);
        b.write(key.length());
        b.write(key.getBytes(), 0, key.length());
    }

    private static void amfNumber(ByteArrayOutputStream b, String key, double value) {
        amfKey(b, key);
        b.write(0);
        long v = Double.doubleToLongBits(value);
        for (int i = 56; i >= 0; i -= 8) b.write((int) (v >> i));
    }

    private static void lengthPrefixed(ByteArrayOutputStream b, byte[] n) {
        b.write(n.length >> 8);
        b.write(n.length);
        b.write(n, 0, n.length);
    }

    private static int bits(byte[] d, int pos, int n) {
        int v = 0;
        for (int i = pos; i < pos + n; i++) v = v << 1 | (d[i >> 3] >> (7 - (i & 7)) & 1);
        return v;
    }

    /** The first len bytes of buf from index 0 (the natives read from the buffer's address). */
    public static byte[] bytes(ByteBuffer buf, int len) {
        byte[] d = new byte[len];
        buf.duplicate().position(0).get(d);
        return d;
    }

    /** The NAL units of an Annex-B stream (3- or 4-byte start codes), without start codes. */
    public static List<byte[]> nals(ByteBuffer buf, int len) {
        byte[] d = bytes(buf, len);
        List<byte[]> out = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < len; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                if (start >= 0) out.add(java.util.Arrays.copyOfRange(d, start, i > start && d[i - 1] == 0 ? i - 1 : i));
                start = i + 3;
                i += 2;
            }
        }
        if (start >= 0 && start < len) out.add(java.util.Arrays.copyOfRange(d, start, len));
        return out;
    }

    /** Drops the emulation-prevention bytes (00 00 03) of a NAL unit. */
    private static byte[] unescape(byte[] n) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < n.length; i++) {
            if (i >= 2 && n[i] == 3 && n[i - 1] == 0 && n[i - 2] == 0) continue;
            b.write(n[i]);
        }
        return b.toByteArray();
    }

    /** The raw AAC frame of an ADTS frame (7- or 9-byte header); other data is returned as is. */
    public static byte[] stripAdts(byte[] d) {
        if (d.length < 7 || (d[0] & 0xff) != 0xff || (d[1] & 0xf0) != 0xf0) return d;
        int header = (d[1] & 1) == 1 ? 7 : 9;
        int frame = Math.min(d.length, (d[3] & 3) << 11 | (d[4] & 0xff) << 3 | (d[5] & 0xe0) >> 5);
        return java.util.Arrays.copyOfRange(d, header, frame);
    }

    /** AAC-LC AudioSpecificConfig (2 bytes). */
    public static byte[] asc(int rate, int channels) {
        int fi = 0;
        while (fi < 12 && AAC_RATES[fi] > rate) fi++;
        return new byte[]{(byte) (2 << 3 | fi >> 1), (byte) ((fi & 1) << 7 | channels << 3)};
    }

    /** Annex-B to 4-byte big-endian length-prefixed NAL units, written into out from index 0. */
    static int annexToAvcc(ByteBuffer annexB, int len, ByteBuffer out) {
        int p = 0;
        for (byte[] n : nals(annexB, len)) {
            out.putInt(p, n.length);
            out.duplicate().position(p + 4).put(n);
            p += 4 + n.length;
        }
        return p;
    }
}
