package app.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Bundle;
import android.view.Surface;

import app.ui.FrameDispatcher;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A MediaCodec hardware video encoder for one mime ("video/avc", "video/hevc",
 * "video/av01") fed through an input Surface rendered from the shared EGL context. start builds the
 * codec (bitrate in bps, -1 = default; key-frame interval in s; profile), its input surface and two
 * FrameWorkerTask threads (mode 0 drains the output: runDrain; mode 1 renders/converts the next
 * frame into the input surface: runConvert) that wait on lock while running; each encoded access
 * unit goes to out.dispatchFrame. warmupFrames frames are dropped after a start; counter is the
 * frame countdown CameraServer resets when clients change. stop ends both threads (finish releases
 * what the worker's thread held).
 * Frames arrive as I420 through encodeFrame; runConvert draws them (YUV -> RGB shader) into the
 * codec's input surface with a context shared with the caller's; legacyApi drains through the
 * pre-Lollipop output buffer array; when counter counts down to 0 a key frame is requested, so
 * clients that just joined get one soon.
 */
public final class EncodeWorker {
    public final String mimeType;
    public final Object lock = new Object();
    public volatile boolean running;
    public int warmupFrames;
    public int counter;

    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sY;\n"
            + "uniform sampler2D sU;\n"
            + "uniform sampler2D sV;\n"
            + "void main() {\n"
            + "  float y = 1.1643 * (texture2D(sY, vTexCoord).r - 0.0625);\n"
            + "  float u = texture2D(sU, vTexCoord).r - 0.5;\n"
            + "  float v = texture2D(sV, vTexCoord).r - 0.5;\n"
            + "  gl_FragColor = vec4(y + 1.5958 * v, y - 0.39173 * u - 0.8129 * v, y + 2.017 * u, 1.0);\n"
            + "}\n";
    private static final String[] SAMPLERS = {"sY", "sU", "sV"};
    /** Full-screen strip: x, y, s, t; image row 0 (t = 0) at the top of the surface. */
    private static final float[] QUAD = {-1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f, -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f};

    private MediaCodec codec;
    private Surface inputSurface;
    private FrameDispatcher out;
    private int width, height;
    private boolean legacyApi;
    private Thread drainThread, convertThread;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private ByteBuffer csd, accessUnit;
    private int csdLength;

    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    private boolean glReady;
    private int program;
    private final int[] textures = new int[3];
    private FloatBuffer quad;

    /** The latest I420 frame waiting for runConvert (guarded by frameLock). */
    private final Object frameLock = new Object();
    private ByteBuffer frame;
    private int frameWidth, frameHeight;
    private boolean frameReady;

    public EncodeWorker(String mimeType) {
        this.mimeType = mimeType;
    }

    /** Creates and starts the encoder and its two worker threads; isRunning() tells if it worked. */
    public void start(EGLContext sharedContext, int width, int height, boolean legacyApi, int bitrate, int keyFrameIntervalSec, int profile, FrameDispatcher out) {
        if (running) return;
        this.width = width;
        this.height = height;
        this.legacyApi = legacyApi;
        this.out = out;
        try {
            final MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate > 0 ? bitrate : width * height * 3);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameIntervalSec);
            final String name = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format);
            if (name == null) return;
            codec = MediaCodec.createByCodecName(name);
            // profile 1 / 2 / 3 = AVC baseline / main / high, set when the encoder offers it
            final int avcProfile = profile == 3 ? MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                    : profile == 2 ? MediaCodecInfo.CodecProfileLevel.AVCProfileMain
                    : MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
            if (profile > 0 && MediaFormat.MIMETYPE_VIDEO_AVC.equals(mimeType)) {
                for (MediaCodecInfo.CodecProfileLevel level : codec.getCodecInfo().getCapabilitiesForType(mimeType).profileLevels) {
                    if (level.profile == avcProfile) {
                        format.setInteger(MediaFormat.KEY_PROFILE, avcProfile);
                        break;
                    }
                }
            }
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = codec.createInputSurface();
            if (inputSurface == null) throw new IllegalStateException("no input surface");
            createEglSurface(sharedContext);
            codec.start();
        } catch (Exception e) {
            e.printStackTrace();
            release();
            return;
        }
        csdLength = 0;
        glReady = false;
        synchronized (frameLock) {
            frameReady = false;
        }
        running = true;
        drainThread = new Thread(new FrameWorkerTask(this, 0), "EncoderDrain-" + mimeType);
        convertThread = new Thread(new FrameWorkerTask(this, 1), "EncoderInput-" + mimeType);
        drainThread.start();
        convertThread.start();
    }

    /** Hands one I420 frame to the encoder: the convert thread draws it, the drain thread then
     *  delivers what the codec has finished. Frames arriving faster than they are drawn replace
     *  the waiting one. */
    public void encodeFrame(ByteBuffer i420Data, int width, int height) {
        if (!running) return;
        final int size = width * height * 3 / 2;
        synchronized (frameLock) {
            if (frame == null || frame.capacity() < size) {
                frame = ByteBuffer.allocateDirect(size);
            }
            final ByteBuffer src = i420Data.duplicate();
            src.position(0);
            if (src.limit() > size) src.limit(size);
            frame.clear();
            frame.put(src);
            frameWidth = width;
            frameHeight = height;
            frameReady = true;
        }
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /** Stops the worker threads and releases the codec and its surface. */
    public void stop() {
        running = false;
        for (Thread t : new Thread[]{drainThread, convertThread}) {
            if (t == null) continue;
            // A thread between its running check and its wait misses one notify: notify again.
            while (t.isAlive()) {
                synchronized (lock) {
                    lock.notifyAll();
                }
                try {
                    t.join(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        drainThread = convertThread = null;
        release();
    }

    /** True between a successful start and stop. */
    public boolean isRunning() {
        return running;
    }

    /** Drains the encoder's output and hands each access unit (with its csd on key frames) to the
     *  FrameDispatcher. */
    public static void runDrain(EncodeWorker worker) {
        final MediaCodec codec = worker.codec;
        final MediaCodec.BufferInfo info = worker.bufferInfo;
        ByteBuffer[] outputs = worker.legacyApi ? codec.getOutputBuffers() : null;
        while (worker.running) {
            final int index = codec.dequeueOutputBuffer(info, 10000);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return;
            if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                if (worker.legacyApi) outputs = codec.getOutputBuffers();
                continue;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                final MediaFormat format = codec.getOutputFormat();
                worker.setCsd(format.getByteBuffer("csd-0"), format.getByteBuffer("csd-1"));
                continue;
            }
            if (index < 0) continue;
            final ByteBuffer data = outputs != null ? outputs[index] : codec.getOutputBuffer(index);
            if (data != null && info.size > 0) {
                data.limit(info.offset + info.size);
                data.position(info.offset);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    worker.setCsd(data, null);
                } else {
                    worker.deliver(data, info);
                }
            }
            codec.releaseOutputBuffer(index, false);
        }
    }

    /** Renders the latest frame into the encoder's input surface. */
    public static void runConvert(EncodeWorker worker) {
        synchronized (worker.frameLock) {
            if (!worker.frameReady) return;
            worker.frameReady = false;
            if (worker.warmupFrames > 0) {
                worker.warmupFrames--;
                return;
            }
            if (!worker.glReady) worker.setupGl();
            worker.uploadFrame();
        }
        worker.draw();
        if (worker.counter > 0 && --worker.counter == 0) {
            final Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            worker.codec.setParameters(params);
        }
        EGLExt.eglPresentationTimeANDROID(worker.eglDisplay, worker.eglSurface, System.nanoTime());
        EGL14.eglSwapBuffers(worker.eglDisplay, worker.eglSurface);
    }

    /** Called by each worker thread as it ends: releases what that thread owned. */
    public static void finish(EncodeWorker worker) {
        // The input thread owns the GL objects and holds the EGL context current.
        if (Thread.currentThread() != worker.convertThread || !worker.glReady) return;
        GLES20.glDeleteTextures(3, worker.textures, 0);
        GLES20.glDeleteProgram(worker.program);
        EGL14.eglMakeCurrent(worker.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        worker.glReady = false;
    }

    /** Stores the codec config (SPS / PPS, VPS, AV1 sequence header) as one buffer. */
    private void setCsd(ByteBuffer first, ByteBuffer second) {
        if (first == null) return;
        final int length = first.remaining() + (second != null ? second.remaining() : 0);
        if (csd == null || csd.capacity() < length) csd = ByteBuffer.allocateDirect(length);
        csd.clear();
        csd.put(first.duplicate());
        if (second != null) csd.put(second.duplicate());
        csd.flip();
        csdLength = length;
    }

    /** Copies one access unit (AVC / HEVC key frames with the csd in front) and dispatches it. */
    private void deliver(ByteBuffer data, MediaCodec.BufferInfo info) {
        final boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        final boolean withCsd = keyFrame && csdLength > 0 && !"video/av01".equals(mimeType);
        final int length = info.size + (withCsd ? csdLength : 0);
        if (accessUnit == null || accessUnit.capacity() < length) accessUnit = ByteBuffer.allocateDirect(length * 2);
        accessUnit.clear();
        if (withCsd) {
            csd.position(0);
            accessUnit.put(csd);
        }
        accessUnit.put(data);
        accessUnit.flip();
        if (csd != null) csd.position(0);
        out.dispatchFrame(accessUnit, length, csd, csdLength, keyFrame, width, height, info.presentationTimeUs);
    }

    /** EGL context (sharing sharedContext's objects) and window surface on the codec's input. */
    private void createEglSurface(EGLContext sharedContext) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        final int[] version = new int[2];
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new IllegalStateException("no EGL display");
        }
        final int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        final EGLConfig[] configs = new EGLConfig[1];
        final int[] count = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new IllegalStateException("no recordable EGL config");
        }
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0],
                sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) throw new IllegalStateException("no EGL context");
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface, new int[]{EGL14.EGL_NONE}, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) throw new IllegalStateException("no EGL surface");
    }

    /** On the input thread: makes the context current, builds the shader and the plane textures. */
    private void setupGl() {
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glGenTextures(3, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
        glReady = true;
    }

    private static int compile(int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /** Uploads the Y, U and V planes of the waiting frame into the three textures. */
    private void uploadFrame() {
        final int w = frameWidth, h = frameHeight;
        final int[] offsets = {0, w * h, w * h + (w / 2) * (h / 2)};
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            frame.position(offsets[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, i == 0 ? w : w / 2, i == 0 ? h : h / 2,
                    0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frame);
        }
    }

    /** Draws the textures through the YUV -> RGB shader over the whole input surface. */
    private void draw() {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        for (int i = 0; i < 3; i++) {
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, SAMPLERS[i]), i);
        }
        final int position = GLES20.glGetAttribLocation(program, "aPosition");
        final int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** Frees the EGL surface and context, the codec and its input surface (each if made). */
    private void release() {
        if (eglDisplay != null) {
            if (eglSurface != null) EGL14.eglDestroySurface(eglDisplay, eglSurface);
            if (eglContext != null) EGL14.eglDestroyContext(eglDisplay, eglContext);
        }
        eglDisplay = null;
        eglSurface = null;
        eglContext = null;
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception ignored) {
                // never started
            }
            codec.release();
            codec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }
}
