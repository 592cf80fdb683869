/*
 * Every encoder is a State kept in ENCODERS under its handle, which also serves as the Ogg stream
 * serial. initEncoder builds the two header pages once, and encode and getOggHeader look the State
 * up by handle; a destroyed or unknown handle gives null. All pages, the header pages included,
 * take the next number from the State's shared sequence counter, so the pages from encode continue
 * after the header pages. The granule position grows by 960 for each encoded frame, whatever the
 * encoder's rate.
 */
package com.gallalio.android.OggOpus;

import com.gallalio.android.NativeHandles;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Stand-in for libopus-jni behind Codec's encoder natives (a Robolectric shadow): Opus encoding
 * with Concentus and Ogg framing (RFC 3533 pages with CRC, RFC 7845 OpusHead / OpusTags) for the
 * HTTP /audio.opus stream. Input is 16-bit little-endian interleaved PCM (1 or 2 channels) at the
 * capture rate; a rate Opus does not take is resampled (linear) to 48 kHz. Input is buffered into
 * 20 ms frames; encode returns a direct buffer with one Ogg page per finished frame, or null when
 * the input did not finish a frame. getOggHeader returns the two header pages (sequence 0 and 1).
 */
@Implements(value = Codec.class, isInAndroidSdk = false)
public class ShadowCodec {
    static final NativeHandles<State> ENCODERS = new NativeHandles<>();
    static final int[] CRC = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int j = 0; j < 8; j++) r = (r & 0x80000000) != 0 ? r << 1 ^ 0x04c11db7 : r << 1;
            CRC[i] = r;
        }
    }

    static final class State {
        OpusEncoder encoder;
        int inputRate, rate, channels, serial, sequence;
        long granule;
        ByteBuffer header;
        /** Pending input frames (interleaved) and the source position of the next output sample. */
        short[] pending = new short[0];
        int count;
        double position;
    }

    @Implementation
    protected long initEncoder(int sampleRate, int channelNum) {
        State s = new State();
        s.inputRate = sampleRate;
        s.rate = Arrays.asList(8000, 12000, 16000, 24000, 48000).contains(sampleRate) ? sampleRate : 48000;
        s.channels = channelNum;
        try {
            s.encoder = new OpusEncoder(s.rate, channelNum, OpusApplication.OPUS_APPLICATION_AUDIO);
        } catch (OpusException e) {
            return 0;
        }
        long handle = ENCODERS.add(s);
        s.serial = (int) handle;
        ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        head.put("OpusHead".getBytes()).put((byte) 1).put((byte) channelNum)
                .putShort((short) (s.encoder.getLookahead() * 48000 / s.rate)).putInt(sampleRate).putShort((short) 0).put((byte) 0);
        byte[] vendor = "Concentus".getBytes();
        ByteBuffer tags = ByteBuffer.allocate(16 + vendor.length).order(ByteOrder.LITTLE_ENDIAN);
        tags.put("OpusTags".getBytes()).putInt(vendor.length).put(vendor).putInt(0);
        byte[] first = page(s, 2, 0, head.array()), second = page(s, 0, 0, tags.array());
        s.header = ByteBuffer.allocateDirect(first.length + second.length);
        s.header.put(first).put(second).flip();
        return handle;
    }

    @Implementation
    protected void destroyEncoder(long handle) {
        ENCODERS.remove(handle);
    }

    @Implementation
    protected ByteBuffer encode(long handle, ByteBuffer pcm, int len) {
        State s = ENCODERS.get(handle);
        if (s == null) return null;
        int ch = s.channels, frames = len / 2 / ch;
        if (s.count + frames > s.pending.length / ch) s.pending = Arrays.copyOf(s.pending, (s.count + frames) * ch * 2);
        ByteBuffer in = pcm.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames * ch; i++) s.pending[s.count * ch + i] = in.getShort(i * 2);
        s.count += frames;
        int size = s.rate / 50;
        double step = (double) s.inputRate / s.rate;
        short[] frame = new short[size * ch];
        byte[] packet = new byte[4000];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (s.position + (size - 1) * step + 1 < s.count) {
            for (int k = 0; k < size; k++) {
                double p = s.position + k * step;
                int i = (int) p;
                double f = p - i;
                for (int c = 0; c < ch; c++)
                    frame[k * ch + c] = (short) Math.round(s.pending[i * ch + c] * (1 - f) + s.pending[(i + 1) * ch + c] * f);
            }
            s.position += size * step;
            int used = (int) s.position;
            System.arraycopy(s.pending, used * ch, s.pending, 0, (s.count - used) * ch);
            s.count -= used;
            s.position -= used;
            int n;
            try {
                n = s.encoder.encode(frame, 0, size, packet, 0, packet.length);
            } catch (OpusException e) {
                continue;
            }
            s.granule += 960;
            out.writeBytes(page(s, 0, s.granule, Arrays.copyOf(packet, n)));
        }
        if (out.size() == 0) return null;
        ByteBuffer result = ByteBuffer.allocateDirect(out.size());
        result.put(out.toByteArray()).flip();
        return result;
    }

    @Implementation
    protected ByteBuffer getOggHeader(long handle) {
        State s = ENCODERS.get(handle);
        return s == null ? null : s.header.duplicate();
    }

    /** One Ogg page holding one packet. */
    static byte[] page(State s, int type, long granule, byte[] packet) {
        int segments = packet.length / 255 + 1;
        ByteBuffer p = ByteBuffer.allocate(27 + segments + packet.length).order(ByteOrder.LITTLE_ENDIAN);
        p.put("OggS".getBytes()).put((byte) 0).put((byte) type).putLong(granule).putInt(s.serial)
                .putInt(s.sequence++).putInt(0).put((byte) segments);
        for (int i = 0; i < segments - 1; i++) p.put((byte) 255);
        p.put((byte) (packet.length % 255)).put(packet);
        byte[] b = p.array();
        int crc = 0;
        for (byte x : b) crc = crc << 8 ^ CRC[(crc >>> 24 ^ x) & 0xff];
        p.putInt(22, crc);
        return b;
    }
}
