/*
 * Runs an HTTP camera server that answers one request per socket: it serves a web page, static
 * assets and archived recordings, and keeps sockets open for MJPEG, FLV and Ogg Opus streams. It
 * also drives RTSP, RTMP and SRT outputs. handleConnection checks Basic credentials and routes by
 * path, either replying and closing or parking the socket in a client list that frame producers
 * write to later. Encoded video enters through sendAvcFrame and sendHevcFrame, which fan each
 * frame out in the codec that updateFormats chose per output. Client and publisher lists are
 * copy-on-write so they can be iterated while other threads change them, and the RTSP session map
 * is guarded by locking on itself. startServer must succeed before the server is live; stop closes
 * sockets, receivers and port mappings, and stops encoders only when no remaining output needs
 * them.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.opengl.EGLContext;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.gallalio.android.OggOpus.Codec;
import com.gallalio.android.OpenH264.Encoder;
import com.gallalio.android.RTMPPublisher.FlvPublisher;
import com.gallalio.android.RTMPPublisher.ISendCallback;
import com.gallalio.android.RTMPPublisher.RTMPPublisher;
import com.gallalio.android.RTMPPublisher.SRTPublisher;
import com.gallalio.android.RTSPStreaming.IStatusCallback;
import com.gallalio.android.RTSPStreaming.RTSPStreaming;
import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbcamera.PrefFragment.DialogClickListener;
import com.gallalio.android.usbcamera.PrefFragment.MainFragment;
import com.gallalio.android.usbcamera.SettingsActivity;
import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;
import app.codec.CodecSupport;
import app.codec.EncodeWorker;
import app.http.ConnectState;
import app.http.ConnectTask;
import app.http.RequestReader;
import app.http.ServerListener;
import app.net.HostResolveTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CameraServer implements ISendCallback, IStatusCallback, ServerListener {
    /**
     * Shared formatter for every Date header this class writes. The US locale keeps day and month
     * abbreviations in English, which is the form HTTP dates use.
     */
    public static final SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    /**
     * Returns a complete HTTP/1.0 200 header block ending in the blank line, so the caller writes
     * the body straight after it. contentLength must be the body's byte count as written, which is
     * why callers pass getBytes().length and not String.length(). "Connection: close" matches the
     * callers' habit of closing the socket after the body.
     */
    public static String buildHeader(int contentLength, String contentType) {
        return "HTTP/1.0 200 OK\r\n"
                + "Server: USB Camera Server from " + getDeviceInfo() + "\r\n"
                + "Connection: close\r\n"
                + "Max-Age: 0\r\n"
                + "Expires: 0\r\n"
                + "Date: " + getHttpDate() + "\r\n"
                + "Cache-Control: no-cache, private\r\n"
                + "Pragma: no-cache\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + contentLength + "\r\n"
                + "\r\n";
    }
    /**
     * Shows a dialog with one two-line row per peer: display address above id. An empty list shows
     * a toast and returns, so no dialog is created and dialogRef is untouched. The negative button
     * goes back through DialogClickListener with code 4, and row clicks are handled by a listener
     * that gets the same item maps. Any dialog already tracked is dismissed first, so dialogRef
     * only ever refers to the newest dialog.
     */
    public static void showClientList(CameraServer cameraServer, Context activity, List<PeerEndpoint> clientList, String title) {
        if (clientList.isEmpty()) {
            Toast.makeText(activity, R.string.no_client, Toast.LENGTH_LONG).show();
            return;
        }
        // Build list items
        final ArrayList<HashMap<String, String>> items = new ArrayList<>();
        // The keys "address" and "useragent" must match the from-array handed to SimpleAdapter
        // below, or the rows render empty.
        for (PeerEndpoint peerEndpoint : clientList) {
            final HashMap<String, String> item = new HashMap<>();
            item.put("address", peerEndpoint.getDisplayAddress());
            item.put("useragent", peerEndpoint.id);
            items.add(item);
        }
        SimpleAdapter adapter = new SimpleAdapter(activity, items,
                android.R.layout.simple_list_item_2,
                new String[]{"address", "useragent"},
                new int[]{android.R.id.text1, android.R.id.text2});
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.back, new DialogClickListener(cameraServer, 4, activity))
                .setAdapter(adapter, null)
                .create();
        // The adapter is passed with a null click listener, so row clicks are wired directly on
        // the list view here, with access to the items built above.
        dialog.getListView().setOnItemClickListener(new androidx.appcompat.app.ClientRowClickListener(cameraServer, 1, items));
        cameraServer.dismissDialog();
        cameraServer.dialogRef = new WeakReference<>(dialog);
        dialog.show();
    }
    /**
     * Used in the Server header of every response and in the RTSP-free realm string, so every
     * reply names the device model and API level.
     */
    public static String getDeviceInfo() {
        return Build.MODEL + " level " + Build.VERSION.SDK_INT;
    }
    public static String getHttpDate() {
        Date date = new Date(System.currentTimeMillis());
        return httpDateFormat.format(date);
    }
    /**
     * Takes the "hostname" preference through MainFragment.toLocalHostname when it is set. An
     * empty preference, or a conversion that yields an empty string, falls back to
     * MainFragment.getHostName, so the result comes from MainFragment in every case.
     */
    public static String getHostName(Context ctx) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        final String hostName = pref.getString("hostname", "");
        if (TextUtils.isEmpty(hostName)) {
            return MainFragment.getHostName(ctx);
        } else {
            final String s = MainFragment.toLocalHostname(hostName);
            if (TextUtils.isEmpty(s)) return MainFragment.getHostName(ctx);
            return s;
        }
    }
    /**
     * Takes the text after the last dot as the extension; with no dot, lastIndexOf gives -1 and
     * the whole path becomes the extension. Example: "app.js" gives "js", which returns
     * text/javascript before MimeTypeMap is consulted. Unknown extensions and any exception, such
     * as a null path, return null, which handleConnection treats as "do not serve".
     */
    public static String getMimeType(final String path) {
        try {
            final String ext = path.substring(path.lastIndexOf(".") + 1);
            if (ext.equals("js")) {
                return "text/javascript";
            }
            if (ext.equals("swf")) {
                return "application/x-shockwave-flash";
            }
            if (ext.equals("xml")) {
                return "application/xml";
            }
            final MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
            if (mimeTypes.hasExtension(ext)) {
                return mimeTypes.getMimeTypeFromExtension(ext);
            }
        } catch (Exception e) {
            // Ignore error!
        }
        return null;
    }
    /**
     * Writes either a 206 partial response or a full 200 response for a stream whose total length
     * is inputLength. Only the first range of a Range header is honoured. The caller owns the
     * output stream and the socket; inputStream is closed here only when the range is rejected.
     */
    public static void serveFileRange(final BufferedInputStream inputStream, final long inputLength,
                                      final OutputStream outputStream, final String mimeType,
                                      final RequestReader requestReader) throws IOException {
        final String s_range = requestReader.getHeader("Range");
        // A length above 6 means something follows the six-character "bytes=" prefix, which
        // substring(6) strips without checking the unit name.
        if (s_range != null && s_range.length() > 6) {
            String range = s_range.split(",")[0];
            range = range.substring(6);
            // Traces: "bytes=100-199" splits to two values; "bytes=100-" splits to ["100"] because
            // split drops the trailing empty string; "bytes=-500" splits to ["", "500"], so the
            // first value stays -1 and the second is a suffix length.
            final String[] rangeValues = range.split("-");
            long startRange = -1, endRange = -1;
            final boolean invalidRange;

            try {
                if (rangeValues.length == 2) {
                    if (!rangeValues[0].isEmpty()) {
                        startRange = Long.parseLong(rangeValues[0]);
                    }
                    if (!rangeValues[1].isEmpty()) {
                        endRange = Long.parseLong(rangeValues[1]);
                    }
                } else {
                    // Reached when split returned one element; a leading '-' marks that lone
                    // number as a suffix length, otherwise it is the start of an open range.
                    if (!rangeValues[0].isEmpty()) {
                        if (range.startsWith("-")) {
                            endRange = Long.parseLong(rangeValues[0]);
                        } else {
                            startRange = Long.parseLong(rangeValues[0]);
                        }
                    }
                }

                // Suffix form, meaning the last N bytes. Example: inputLength 1000 and
                // "bytes=-500" give start 500 and end 999.
                if (startRange == -1 && endRange != -1) {
                    startRange = inputLength - endRange;
                    endRange = inputLength - 1;
                } else if (endRange == -1 && startRange != -1) {
                    endRange = inputLength - 1;
                }
                // Clamps an end past the data. Example: "bytes=0-5000" on 1000 bytes becomes 0 to
                // 999.
                if (endRange >= inputLength) endRange = inputLength - 1;

                // Rejects a start after the end and any negative bound. A suffix longer than the
                // data, such as "-1500" on 1000 bytes, makes start -500 and is rejected; "bytes=-"
                // leaves both at -1 and is rejected too.
                invalidRange = startRange > endRange || startRange < 0 || endRange < 0;
            } catch (Exception e) {
                // A non-numeric bound ends the call having written nothing; the caller then closes
                // the socket.
                return;
            }
            if (invalidRange) {
                inputStream.close();
                return;
            }

            final byte[] buffer = new byte[8192];
            // Both bounds are inclusive, so 100 to 199 is 100 bytes.
            long pending = (endRange - startRange) + 1;

            inputStream.skip(startRange);
            // The partial response always labels the body application/octet-stream; the mimeType
            // argument is used only by the full response below.
            final String headers = "HTTP/1.0 206 Partial Content\r\n"
                    + "Server: USB Camera Server from " + getDeviceInfo() + "\r\n"
                    + "Connection: close\r\n"
                    + "Accept-Ranges:bytes\r\n"
                    + "Date: " + getHttpDate() + "\r\n"
                    + "Cache-Control: no-cache, private\r\n"
                    + "Pragma: no-cache\r\n"
                    + "Content-Type: application/octet-stream\r\n"
                    + "Content-Range:bytes " + startRange + "-" + endRange + "/" + inputLength + "\r\n"
                    + "Content-Length: " + pending + "\r\n"
                    + "\r\n";

            outputStream.write(headers.getBytes());

            int bytesToRead;
            // Caps each read at the bytes still owed so the copy never passes endRange. Example:
            // pending 20000 reads 8192, 8192, then 3616 once pending drops below the buffer size.
            if (pending < buffer.length) {
                bytesToRead = (int) pending;
            } else {
                bytesToRead = buffer.length;
            }
            int read;
            // Stops when the range is fully sent or the stream ends early; flushing per chunk
            // pushes data to the client as it is read.
            while (pending > 0 && (read = inputStream.read(buffer, 0, bytesToRead)) > 0) {
                outputStream.write(buffer, 0, read);
                outputStream.flush();
                pending -= read;
                if (pending < bytesToRead) {
                    bytesToRead = (int) pending;
                }
            }
        } else {
            // Full content
            outputStream.write(("HTTP/1.0 200 OK\r\n"
                    + "Server: USB Camera Server from " + getDeviceInfo() + "\r\n"
                    + "Connection: close\r\n"
                    + "Max-Age: 0\r\n"
                    + "Expires: 0\r\n"
                    + "Date: " + getHttpDate() + "\r\n"
                    + "Cache-Control: no-cache, private\r\n"
                    + "Pragma: no-cache\r\n"
                    + "Accept-Ranges: bytes\r\n"
                    + "Content-Type: " + mimeType + "\r\n"
                    + "Content-Length: " + inputLength + "\r\n"
                    + "\r\n").getBytes());
            // Copies to end of stream; the body length sent is whatever the stream yields, while
            // Content-Length above states inputLength.
            final byte[] buffer = new byte[4096];
            int read = inputStream.read(buffer);
            while (read != -1) {
                outputStream.write(buffer, 0, read);
                outputStream.flush();
                read = inputStream.read(buffer);
            }
        }
    }

    public ByteBuffer sendBuffer;
    public WeakReference activityRef;
    /**
     * Filled by setupPortMapping from CameraUtils.getLocalAddresses and reset to null at the start
     * of each call; the list under key 4 supplies the address used for host resolution and port
     * mapping.
     */
    public SparseArray<List<String>> addresses;
    public final Codec audioCodec = new Codec();
    /**
     * MJPEG viewers added by a /video request; the socket stays open for frames written elsewhere.
     * Copy-on-write lists let readers iterate while another thread adds or removes clients.
     */
    public final CopyOnWriteArrayList<PeerEndpoint> mjpegClients = new CopyOnWriteArrayList<>();
    /**
     * FLV viewers added by /live.flv; onSend writes to them and removes any whose write fails.
     */
    public final CopyOnWriteArrayList<PeerEndpoint> flvClients = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<PeerEndpoint> opusClients = new CopyOnWriteArrayList<>();
    /**
     * Bare sockets parked by /snapshot.jpg; nothing is written to them in handleConnection.
     */
    public final CopyOnWriteArrayList<Socket> snapshotSockets = new CopyOnWriteArrayList<>();
    /**
     * RTSP peers keyed by the id passed to onConnection; every access locks on this map.
     */
    public final SparseArray<PeerEndpoint> sessions = new SparseArray<>();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Scratch list reused by onSend to collect FLV clients whose write failed; cleared at the
     * start of each call.
     */
    public final ArrayList<PeerEndpoint> sendFailures = new ArrayList<>();
    public final ArrayList<PeerEndpoint> pendingClients = new ArrayList<>();
    public final ArrayList<String> scratchList = new ArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Defaults are replaced from preferences in startServer; if either is empty, handleConnection
     * skips the Authorization check entirely.
     */
    public String pageTitle = "", userName = "admin", password = "admin";
    /**
     * Main page after placeholder substitution, built on the first request for it and reused for
     * later ones.
     */
    public String mainPageHtml;

    /**
     * Software H.264 encoder used when hardware encoding is off, unsupported for the size, or the
     * hardware worker fails to start.
     */
    public final Encoder h264Encoder = new Encoder();
    public final EncodeWorker av1Encoder = new EncodeWorker("video/av01");
    public final EncodeWorker hevcEncoder = new EncodeWorker("video/hevc");
    public final EncodeWorker avcEncoder = new EncodeWorker("video/avc");
    /**
     * Hardware AVC profile code passed to avcEncoder.start; startAvcEncoder maps preference values
     * 0, 1 and 2 to 1, 2 and 3.
     */
    public int hwProfile = 1;
    public boolean useHwEncoder = false;

    /**
     * Set only after startServer has opened the socket and registered everything; guards against a
     * second start and is cleared first thing in stop.
     */
    public boolean running = false;
    public int frameWidth = 640, frameHeight = 480;
    /**
     * Last size given to updateFormats; a change clears formatsResolved, and restartRtsp passes it
     * to the RTSP streamer.
     */
    public int inputWidth = 0, inputHeight = 0;
    /**
     * Set by setVideoSize. Zero means no video size yet: /audio.opus then answers 404, and the FLV
     * header is written without the video flag.
     */
    public int videoWidth = 0, videoHeight = 0;
    public int jpegLength = 0;
    public volatile boolean frameBusy = false;

    public final CopyOnWriteArrayList<RTMPPublisher> rtmpPublishers = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<SRTPublisher> srtPublishers = new CopyOnWriteArrayList<>();
    public final FlvPublisher flvPublisher = new FlvPublisher();
    public final RTSPStreaming rtspStreamer = new RTSPStreaming();
    /**
     * Updated by onSessionCount; volatile so a write on one thread is seen by readers on others.
     */
    public volatile int rtspSessionCount = 0;
    /**
     * Set by onPrepared and cleared by a zero session count, restartRtsp and stop; isRtspActive
     * treats a prepared server as active even with no sessions.
     */
    public volatile boolean prepared = false;
    public boolean rtspUseHevc = false;
    public int srtFormat = 0;    // 0 = AVC, 1 = HEVC
    public int rtmpFormat = 0;   // 0 = AVC, 1 = HEVC, 2 = AV1
    /**
     * Uses the same codes as rtmpFormat, 0 AVC, 1 HEVC, 2 AV1, as the labels in showClientDialog
     * and buildServerInfo show.
     */
    public int flvFormat = 0;
    /**
     * True once the format preferences have been read for the current input size, so updateFormats
     * reads them once per size instead of once per call.
     */
    public boolean formatsResolved = false;
    public final com.gallalio.android.Adts.Encoder aacEncoder = new com.gallalio.android.Adts.Encoder();
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Callbacks handed to the AVC, HEVC and AV1 encoder workers in their start methods; the second
     * argument tells them apart as 0, 1 and 2.
     */
    public final FrameDispatcher avcCallback = new FrameDispatcher(this, 0);
    public final FrameDispatcher hevcCallback = new FrameDispatcher(this, 1);
    public final FrameDispatcher av1Callback = new FrameDispatcher(this, 2);
    /**
     * Posted ten seconds after each onPrepared; onPrepared removes any pending copy first, so at
     * most one is queued.
     */
    public final StreamTask resetTask = new StreamTask(this, 1);
    /**
     * Direct buffers that receive length-prefixed NAL units converted from Annex B; each grows to
     * twice the input length when too small and is otherwise reused frame after frame.
     */
    public ByteBuffer hevcAvccBuffer = null;
    public ByteBuffer avcAvccBuffer = null;
    public final StreamTask clientCheckTask = new StreamTask(this, 3);

    /**
     * Owns the ServerSocket; stop closes that socket and then joins the thread.
     */
    public SocketAcceptThread listenThread;
    public NetworkChangeReceiver networkReceiver;
    /**
     * Plays the last voice clip uploaded through /put_voice; any earlier player is released before
     * a new one is created.
     */
    public MediaPlayer voicePlayer;
    public javax.jmdns.JmDNS jmdns;
    /**
     * Weak so a dismissed dialog can be collected; dismissDialog clears it in every case.
     */
    public WeakReference<DialogInterface> dialogRef;
    public WeakReference<ServiceHolder> serviceRef;
    /**
     * Weak reference to the service; every method that needs a Context returns early, or returns
     * an empty value, once it is cleared.
     */
    public final WeakReference<Context> contextRef;
    public final ConnectState upnpManager;
    public final SharedPreferences prefs;
    /**
     * Null when the WifiManager is unavailable. Reference counted, so each acquire needs a
     * matching release; startServer and stop only acquire when not held and only release when
     * held.
     */
    public WifiManager.MulticastLock multicastLock;

    /**
     * Zeroes the native handles so later checks such as encoderHandle != 0L and handle != 0L read
     * as "not open" until an encoder is really created. The software H.264 bitrate starts at 2000.
     */
    public CameraServer(USBCameraService service) {
        audioCodec.handle = 0L;
        h264Encoder.encoderHandle = 0L;
        h264Encoder.warmupFrames = 0;
        h264Encoder.bitrateKbps = 2000;
        h264Encoder.startTime = 0L;
        this.contextRef = new WeakReference<>(service);
        this.upnpManager = new ConnectState(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(service);

        // The application context is used for the Wi-Fi service so the manager is not tied to the
        // service context.
        final WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            this.multicastLock = wifiManager.createMulticastLock("ipcamera_server_multicastLock");
            multicastLock.setReferenceCounted(true);
        }
    }
    /**
     * Posts StreamTask code 4 to the main looper; called after every change to a client list so
     * the update runs on the main thread.
     */
    public final void scheduleUpdate() {
        mainHandler.post(new StreamTask(this, 4));
    }
    /**
     * Clears the reference in finally, so even a dismiss that throws leaves no stale dialog
     * behind.
     */
    public final void dismissDialog() {
        if (dialogRef != null) {
            try {
                final DialogInterface i = dialogRef.get();
                if (i != null) {
                    i.dismiss();
                }
            } catch (Exception e) {
                // Ignore all exception
            } finally {
                dialogRef.clear();
            }
        }
    }
    /**
     * Counts a publisher when it is streaming, connected or publishing, a broader test than
     * hasRtmpPublisherConnected, so URLs still connecting are listed too.
     */
    public final ArrayList<String> getPublishUrls() {
        ArrayList<String> urls = new ArrayList<>();
        for (RTMPPublisher multiplexer : rtmpPublishers) {
            if (multiplexer.isStreaming() || multiplexer.connected || multiplexer.publishing) {
                urls.add(multiplexer.url);
            }
        }
        for (SRTPublisher multiplexer : srtPublishers) {
            if (multiplexer.isStreaming() || multiplexer.connected || multiplexer.publishing) {
                urls.add(multiplexer.url);
            }
        }
        return urls;
    }
    /**
     * Builds one row per output type with its client count; the FLV label follows flvFormat and
     * the RTSP row appears only while the streamer runs. The click listener receives the same
     * label array, and the previous dialog is dismissed before the new one is tracked.
     */
    public final void showClientDialog(Context activity) {
        final ArrayList<String> items = new ArrayList<>();
        items.add("MJPEG: " + mjpegClients.size());
        if (flvFormat == 0) {
            items.add("FLV (H.264): " + flvClients.size());
        } else if (flvFormat == 1) {
            items.add("FLV (HEVC): " + flvClients.size());
        } else if (flvFormat == 2) {
            items.add("FLV (AV1): " + flvClients.size());
        }
        items.add("OPUS: " + opusClients.size());
        if (rtspStreamer.isRunning()) {
            items.add((rtspUseHevc ? "RTSP (HEVC): " : "RTSP (H.264): ") + rtspSessionCount);
        }
        String[] array = new String[items.size()];
        items.toArray(array);
        Dialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.client_connected)
                .setPositiveButton(android.R.string.ok, null)
                .setItems(array, new DialogActionListener2(this, activity, array, 0))
                .create();
        dismissDialog();
        dialogRef = new WeakReference<>(dialog);
        dialog.show();
    }
    /**
     * Copies the values under the lock so callers can iterate the result without holding it while
     * RTSP callbacks change the map.
     */
    public final ArrayList<PeerEndpoint> getRtspClients() {
        synchronized (sessions) {
            final SparseArray<PeerEndpoint> sessionsCopy = sessions;
            final ArrayList<PeerEndpoint> clients = new ArrayList<>();
            final int s = sessionsCopy.size();
            for (int i = 0; i < s; i++) {
                clients.add(sessionsCopy.valueAt(i));
            }
            return clients;
        }
    }
    public final AssetManager getAssets() {
        final Context context = contextRef.get();
        if (context == null) return null;
        return context.getAssets();
    }
    public final String getResString(int resId) {
        final Context context = contextRef.get();
        if (context == null) return "";
        return context.getString(resId);
    }
    public final String getFormattedString(int resId, Object... formatArgs) {
        final Context context = contextRef.get();
        if (context == null) return "";
        return context.getString(resId, formatArgs);
    }
    /**
     * Falls back to 8081, which is also the preference default, when the stored text does not
     * parse.
     */
    public final int getHttpPort() {
        return CameraUtils.parseIntOr(8081, prefs.getString("Port", "8081"));
    }
    public final int getRtspPort() {
        return CameraUtils.parseIntOr(8554, prefs.getString("RtspPort", "8554"));
    }
    public final String getServerUrl() {
        final ConnectState u = upnpManager;
        final String globalIP = u.globalIp;
        if (TextUtils.isEmpty(globalIP)) {
            return "";
        }
        final int localPort = getHttpPort();
        final int externalPort = u.portMappings.get(localPort);
        if (externalPort <= 0) return "";
        return "http://" + globalIP + ":" + externalPort;
    }
    /**
     * Leaves out MJPEG and snapshot clients, unlike hasViewers, so it covers only outputs fed by
     * encoded audio or video.
     */
    public final boolean hasAnyClient() {
        return !opusClients.isEmpty() || hasRtmpPublisherConnected() || hasSrtPublisherConnected()
                || !flvClients.isEmpty() || isRtspActive();
    }
    /**
     * Counts local viewers only: FLV, active RTSP, MJPEG and snapshot; RTMP, SRT and Opus are not
     * included.
     */
    public final boolean hasViewers() {
        return !flvClients.isEmpty() || isRtspActive() || hasMjpegOrSnapshotClients();
    }
    /**
     * True when some output consumes encoded video packets: FLV, RTMP, SRT or RTSP.
     */
    public final boolean hasActiveOutputs() {
        return !flvClients.isEmpty()
                || hasRtmpPublisherConnected()
                || hasSrtPublisherConnected()
                || isRtspActive();
    }
    public final boolean isStreamingNeeded() {
        return hasViewers() || hasRtmpPublisherConnected() || hasSrtPublisherConnected();
    }
    /**
     * AV1 can only be chosen for RTMP and FLV, so only those two outputs are checked.
     */
    public final boolean usesAv1() {
        return (hasRtmpPublisherConnected() && rtmpFormat == 2)
                || (!flvClients.isEmpty() && flvFormat == 2);
    }
    /**
     * True when some live output still consumes AVC; stop uses the negation to decide whether the
     * AVC encoders can be stopped.
     */
    public final boolean needsAvc() {
        return (!flvClients.isEmpty() && flvFormat == 0)
                || (hasRtmpPublisherConnected() && rtmpFormat == 0)
                || (isRtspActive() && !rtspUseHevc)
                || (hasSrtPublisherConnected() && srtFormat == 0);
    }
    /**
     * HEVC counterpart of needsAvc, checked by stop before stopping hevcEncoder.
     */
    public final boolean needsHevc() {
        return (isRtspActive() && rtspUseHevc)
                || (hasSrtPublisherConnected() && srtFormat == 1)
                || (hasRtmpPublisherConnected() && rtmpFormat == 1)
                || (!flvClients.isEmpty() && flvFormat == 1);
    }
    public final boolean hasMjpegOrSnapshotClients() {
        return !mjpegClients.isEmpty() || !snapshotSockets.isEmpty();
    }
    /**
     * Only isStreaming counts; a publisher that is merely connected or publishing does not cause
     * frames to be encoded for it.
     */
    public final boolean hasRtmpPublisherConnected() {
        for (RTMPPublisher multiplexer : rtmpPublishers) {
            if (multiplexer.isStreaming()) {
                return true;
            }
        }
        return false;
    }
    public final boolean hasSrtPublisherConnected() {
        for (SRTPublisher p : srtPublishers) {
            if (p.isStreaming()) return true;
        }
        return false;
    }
    public final boolean hasRtmpOrSrt() {
        return hasRtmpPublisherConnected() || hasSrtPublisherConnected();
    }
    /**
     * True if any RTMP or SRT publisher reports a connection, whether or not it is streaming yet.
     */
    public final boolean isAnyConnected() {
        for (RTMPPublisher multiplexer : rtmpPublishers) {
            if (multiplexer.connected) {
                return true;
            }
        }
        for (SRTPublisher p : srtPublishers) {
            if (p.connected) return true;
        }
        return false;
    }
    public final boolean isAnyReady() {
        for (RTMPPublisher multiplexer : rtmpPublishers) {
            if (multiplexer.publishing) {
                return true;
            }
        }
        for (SRTPublisher p : srtPublishers) {
            if (p.publishing) return true;
        }
        return false;
    }
    /**
     * Running alone is not enough: the streamer must be prepared or have at least one session, so
     * a started but idle server does not keep encoders busy.
     */
    public final boolean isRtspActive() {
        final RTSPStreaming rtsp = rtspStreamer;
        return rtsp.isRunning() && (this.prepared || rtspSessionCount > 0);
    }
    /**
     * Reads the per-output codec choices once per input size, then downgrades choices the device
     * cannot encode at that size. Example: rtmp_format "1" at 3840x2160 with no HEVC support
     * leaves rtmpFormat 0, and an unsupported AV1 choice also falls back to 0 (AVC), never to
     * HEVC.
     */
    public final void updateFormats(int width, int height) {
        if (inputWidth != width || inputHeight != height) {
            formatsResolved = false;
        }
        inputWidth = width;
        inputHeight = height;
        if (!formatsResolved) {
            formatsResolved = true;
            final SharedPreferences prefs = this.prefs;
            rtmpFormat = CameraUtils.parseIntOr(0, prefs.getString("rtmp_format", "0"));
            srtFormat = CameraUtils.parseIntOr(0, prefs.getString("srt_format", "0"));
            flvFormat = CameraUtils.parseIntOr(0, prefs.getString("flv_format", "0"));
            // Only the exact value "1" selects HEVC for RTSP; any other stored value means H.264.
            rtspUseHevc = "1".equals(prefs.getString("rtsp_format", "0"));
            // One HEVC support check covers all four outputs, so when it fails every HEVC choice
            // is reset together.
            if ((rtmpFormat == 1 || srtFormat == 1 || flvFormat == 1 || rtspUseHevc)
                    && !CodecSupport.isSupported(width, height, "video/hevc")) {
                if (rtmpFormat == 1) rtmpFormat = 0;
                if (flvFormat == 1) flvFormat = 0;
                if (srtFormat == 1) srtFormat = 0;
                rtspUseHevc = false;
            }

            if ((rtmpFormat == 2 || flvFormat == 2)
                    && !CodecSupport.isSupported(width, height, "video/av01")) {
                if (rtmpFormat == 2) rtmpFormat = 0;
                if (flvFormat == 2) flvFormat = 0;
            }
        }
    }
    /**
     * Uses www/404.html from the assets when it can be read, otherwise the short built-in body.
     * Content-Length counts the body's bytes; the trailing blank line is sent after the counted
     * body.
     */
    public final String build404Response() {
        String body = "404 :(";
        try {
            final AssetManager assets = getAssets();
            if (assets != null) {
                final InputStream inputStream = assets.open("www/404.html");
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    result.write(buffer, 0, length);
                }
                inputStream.close();
                body = result.toString("UTF-8");
            }
        } catch (Exception e) {
            // Ignore error!
        }
        return "HTTP/1.0 404 NOT FOUND\r\n"
                + "Server: USB Camera Server from " + getDeviceInfo() + "\r\n"
                + "Connection: close\r\n"
                + "Max-Age: 0\r\n"
                + "Expires: 0\r\n"
                + "Date: " + getHttpDate() + "\r\n"
                + "Cache-Control: no-cache, private\r\n"
                + "Pragma: no-cache\r\n"
                + "Content-Type: text/html\r\n"
                + "Content-Length: " + body.getBytes().length + "\r\n"
                + "\r\n"
                + body
                + "\r\n\r\n";
    }
    /**
     * Returns HTML list items for archived snapshots and recordings, from the storage folder
     * chosen in SettingsActivity when there is one, otherwise from MediaStore. Snapshot links go
     * to /get/, recordings to /media/, and motion clips to /media/md/, which the /media/ route
     * turns back into /get/md/. Unreadable files appear as bold entries without a link, and an
     * empty result becomes one "..." placeholder.
     */
    public final String buildArchiveList() {
        final Context context;
        if ((context = contextRef.get()) == null) return "";
        StringBuilder archiveItems = new StringBuilder(512);

        final DocumentFile pickedDir = SettingsActivity.getStorageFolder(context);

        if (pickedDir != null) {
            final DocumentFile motionDir = pickedDir.findFile("MD");
            final boolean hasMotion = (motionDir != null) && motionDir.exists();
            if (pickedDir.exists()) {
                final TimestampedItem[] items = TimestampedItem.sortItems(pickedDir.listFiles());
                archiveItems.append("<li><strong>").append(getResString(R.string.archives));
                // The count covers every entry in the folder, including names that are not listed
                // below, minus one for the MD subfolder when it exists. Example: five entries
                // including MD show "(4)".
                archiveItems.append(" (").append((hasMotion ? items.length - 1 : items.length)).append(")</strong></li>");
                for (TimestampedItem item : items) {
                    final DocumentFile file = item.item;
                    final String fileName = file.getName();
                    if (!file.isFile() || fileName == null) {
                        continue;
                    }
                    // Only IPC_*.jpg snapshots and IPS_*.mp4 recordings are listed; matching is
                    // case-sensitive.
                    if (fileName.endsWith(".jpg") && fileName.startsWith("IPC_")) {
                        if (file.canRead()) {
                            final String href = "/get/" + Uri.encode(fileName);
                            archiveItems.append("<li><a href=\"" + href + "\" target=\"_blank\">" + fileName + "</a></li>");
                        } else {
                            archiveItems.append("<li><a href=\"javascript:void(0)\"><strong>" + fileName + "</strong></a></li>");
                        }
                    } else if (fileName.endsWith(".mp4") && fileName.startsWith("IPS_")) {
                        if (file.canRead()) {
                            final String href = "/media/" + Uri.encode(fileName);
                            archiveItems.append("<li><a href=\"" + href + "\" target=\"_blank\">" + fileName + "</a></li>");
                        } else {
                            archiveItems.append("<li><a href=\"javascript:void(0)\"><strong>" + fileName + "</strong></a></li>");
                        }
                    }
                }
            }
            // Motion clips live in the MD subfolder of the chosen folder; only IPS_*.mp4 files
            // there are listed.
            if (motionDir != null && motionDir.exists()) {
                final TimestampedItem[] items = TimestampedItem.sortItems(motionDir.listFiles());
                archiveItems.append("<li><strong>").append(getResString(R.string.motion_detection));
                archiveItems.append(" (").append(items.length).append(")</strong></li>");
                for (TimestampedItem item : items) {
                    final DocumentFile file = item.item;
                    final String fileName = file.getName();
                    if (!file.isFile() || fileName == null) {
                        continue;
                    }
                    if (fileName.endsWith(".mp4") && fileName.startsWith("IPS_")) {
                        if (file.canRead()) {
                            final String href = "/media/md/" + Uri.encode(fileName);
                            archiveItems.append("<li><a href=\"" + href + "\" target=\"_blank\">" + fileName + "</a></li>");
                        } else {
                            archiveItems.append("<li><a href=\"javascript:void(0)\"><strong>" + fileName + "</strong></a></li>");
                        }
                    }
                }
            }
        } else {
            if (CameraUtils.isStorageReady(context)) {
                // MediaStore mode: every image is linked under /get/, and videos are split by
                // whether their path starts with the motion folder, so each video appears in
                // exactly one section.
                final List<MediaItem> videoItems = CameraUtils.queryMedia(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                final List<MediaItem> imageItems = CameraUtils.queryMedia(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                archiveItems.append("<li><strong>").append(getResString(R.string.archives)).append("</strong></li>");
                for (MediaItem item : imageItems) {
                    String fileName = item.name;
                    String href = "/get/" + Uri.encode(fileName);
                    archiveItems.append("<li><a href=\"" + href + "\" target=\"_blank\">" + fileName + "</a></li>");
                }
                for (MediaItem item : videoItems) {
                    if (item.path.startsWith("DCIM/USBCamera/MD")) {
                        continue;
                    }
                    String fileName = item.name;
                    String href = "/media/" + Uri.encode(fileName);
                    archiveItems.append("<li><a href=\"" + href + "\" target=\"_blank\">" + fileName + "</a></li>");
                }
                archiveItems.append("<li><strong>").append(getResString(R.string.motion_detection)).append("</strong></li>");
                for (MediaItem item : videoItems) {
                    if (item.path.startsWith("DCIM/USBCamera/MD")) {
                        String fileName = item.name;
                        String href = "/media/md/" + Uri.encode(fileName);
                        archiveItems.append("<li><a href=\"" + href + "\" target=\"_blank\">" + fileName + "</a></li>");
                    }
                }
            }
        }
    
        if (archiveItems.length() <= 0) {
            archiveItems.append("<li><a href=\"javascript:void(0)\"><strong>...</strong></a></li>");
        }
        return archiveItems.toString();
    }
    /**
     * Escapes text before it is placed into HTML; null becomes the literal text "null".
     */
    private static String htmlText(String s) {
        return s == null ? "null" : TextUtils.htmlEncode(s);
    }
    /**
     * Returns an HTML summary of connected clients grouped by output, headed by the client total
     * and battery state. When the total is zero it returns only a short text instead of the HTML.
     */
    public final String buildServerInfo() {
        final StringBuilder info = new StringBuilder(1024);

        final String batteryStatus;
        final Context context = contextRef.get();
        if (context != null) {
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without registering anything, so there is nothing to unregister.
            final Intent batteryStatusIntent = context.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryStatusIntent != null) {
                final int status = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                final int plugged = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                final String powerMode;
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                        powerMode = "AC";
                    } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                        powerMode = "USB";
                    } else {
                        powerMode = "YES";
                    }
                } else {
                    powerMode = "NO";
                }
                // Level is scaled to a percentage. Example: level 45 on scale 50 gives 90. The
                // scale defaults to 100 when the extra is missing.
                batteryStatus = getFormattedString(R.string.battery_status, batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                                / batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100), powerMode);
            } else {
                batteryStatus = "";
            }
        } else {
            batteryStatus = "";
        }

        info.append("<p><strong>").append(getFormattedString(R.string.client, mjpegClients.size() + flvClients.size()
                + opusClients.size() + rtspSessionCount));
        info.append("  ").append(batteryStatus).append("</strong></p>");
        info.append("<p>MJPEG</p>").append("<ul class=\"list-group\">");
        for (PeerEndpoint peerEndpoint : mjpegClients) {
            info.append("<li class=\"list-group-item\"><h4>").append(getFormattedString(R.string.client_info, htmlText(peerEndpoint.getDisplayAddress())))
                    .append("</h4><p>").append(htmlText(peerEndpoint.id)).append("</p></li>");
        }
        info.append("</ul>");
        info.append("<p>FLV (");
        if (flvFormat == 0) {
            info.append("H.264");
        } else if (flvFormat == 1) {
            info.append("HEVC");
        } else if (flvFormat == 2) {
            info.append("AV1");
        }
        info.append(")</p>").append("<ul class=\"list-group\">");
        for (PeerEndpoint peerEndpoint : flvClients) {
            info.append("<li class=\"list-group-item\"><h4>").append(getFormattedString(R.string.client_info, htmlText(peerEndpoint.getDisplayAddress())))
                    .append("</h4><p>").append(htmlText(peerEndpoint.id)).append("</p></li>");
        }
        info.append("</ul>");
        info.append("<p>OPUS</p>").append("<ul class=\"list-group\">");
        for (PeerEndpoint peerEndpoint : opusClients) {
            info.append("<li class=\"list-group-item\"><h4>").append(getFormattedString(R.string.client_info, htmlText(peerEndpoint.getDisplayAddress())))
                    .append("</h4><p>").append(htmlText(peerEndpoint.id)).append("</p></li>");
        }
        info.append("</ul>");
        if (rtspStreamer.isRunning()) {
            info.append("<p>RTSP (").append(!rtspUseHevc ? "H.264" : "HEVC").append(")</p>").append("<ul class=\"list-group\">");
            for (PeerEndpoint peerEndpoint : getRtspClients()) {
                info.append("<li class=\"list-group-item\"><h4>").append(getFormattedString(R.string.client_info, htmlText(peerEndpoint.getDisplayAddress())))
                        .append("</h4><p>").append(htmlText(peerEndpoint.id)).append("</p></li>");
            }
            info.append("</ul>");
        }
        // The total uses rtspSessionCount, not the size of the session map, so it follows the
        // count reported by the streamer.
        if ((mjpegClients.size() + flvClients.size() + opusClients.size() + rtspSessionCount) == 0) {
            return getResString(R.string.no_client) + "  " + batteryStatus;
        }
        return info.toString();
    }
    /**
     * Returns list items for the capture sizes. With the alternative capture sources only the
     * current preview size is shown, already selected; with no camera the list is empty. Otherwise
     * every supported size is shown, and the selected one matches the current width, height and
     * format and has the service's frame interval. A row's index i is the number that a /size<i>
     * request parses.
     */
    public final String buildSizeList() {
        final StringBuilder sizeItems = new StringBuilder(256);
        final ServiceHolder serviceHolder;
        if ((serviceHolder = (ServiceHolder) CameraUtils.getReferent(serviceRef)) != null) {
            USBCameraService service;
            final androidx.appcompat.app.SelectionList sizeChoice;
            service = (USBCameraService) serviceHolder;
            if (service.easyCap != null || service.secondaryCamera != null) {
                sizeChoice = new androidx.appcompat.app.SelectionList(0, new String[] {service.previewWidth + "x" + service.previewHeight}, 7);
            } else {
                final UVCCamera camera = service.uvcCamera;
                if (camera == null) {
                    sizeChoice = new androidx.appcompat.app.SelectionList(-1, new String[0], 7);
                } else {
                    final Size currentSize = camera.getCurrentSize();
                    final String[] sizeArray = new String[service.supportedSizes.size()];
                    int ind = -1;
                    if (currentSize != null) {
                        for (int i = 0; i < service.supportedSizes.size(); i++) {
                            final Size supportedSize = (Size) service.supportedSizes.get(i);
                            sizeArray[i] = supportedSize.toString();
                            if (currentSize.width == supportedSize.width && currentSize.height == supportedSize.height && currentSize.frameInterval == service.frameInterval
                                    && currentSize.format == supportedSize.format) {
                                ind = i;
                            }
                        }
                    }
                    sizeChoice = new androidx.appcompat.app.SelectionList(ind, sizeArray, 7);
                }
            }

            // The selected row gets a data-sel marker and no click handler; every other row calls
            // onItemClick with "size" plus its index.
            final String[] sizeList = (String[]) sizeChoice.items;
            for (int i = 0; i < sizeList.length; i++) {
                final String size = sizeList[i];
                if (i == sizeChoice.selectedIndex) {
                    sizeItems.append("<li><a href=\"#\" data-sel=\"yes\" onclick=\"return false;\"><strong>" + size + "</strong></a></li>");
                } else {
                    sizeItems.append("<li><a href=\"#\" onclick=\"return onItemClick('size" + i + "')\">" + size + "</a></li>");
                }
            }
        }
        return sizeItems.toString();
    }

    /**
     * Handles exactly one request per socket. Routes either write a reply and close the socket, or
     * leave it open in a client list for streaming. Routing uses the lowercased path, while file
     * names and the "/size" listing check use the path as sent.
     */
    public final void handleConnection(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            // A ten-second read timeout stops a silent client from holding the handler while the
            // request is read.
            socket.setSoTimeout(10000);
            socket.setKeepAlive(true);
            final OutputStream outputStream = socket.getOutputStream();
            final InputStream inputStream = socket.getInputStream();
            final RequestReader requestReader = new RequestReader(inputStream);
            requestReader.readRequest();

            // A cross-domain policy request gets only the XML document, with no HTTP header, and
            // is closed.
            if (requestReader.policyRequest) {
                final String xml = "<?xml version=\"1.0\" ?>\n" +
                        "<cross-domain-policy>\n" +
                        "    <site-control permitted-cross-domain-policies=\"master-only\" />\n" +
                        "    <allow-access-from domain=\"*\" to-ports=\"*\" />\n" +
                        "    <allow-http-request-headers-from domain=\"*\" headers=\"*\" />\n" +
                        "</cross-domain-policy>";
                outputStream.write(xml.getBytes());
                outputStream.flush();
                socket.close();
                return;
            }

            // Builds the expected Basic credential the same way a client would. Example: admin and
            // admin give "Basic YWRtaW46YWRtaW4="; trim removes the newline that Base64.DEFAULT
            // appends.
            if (!userName.isEmpty() && !password.isEmpty()) {
                final String auth = requestReader.getHeader("Authorization");
                final String correctAuth = "Basic " + Base64.encodeToString((userName + ":" + password).getBytes(), Base64.DEFAULT).trim();
                if (auth == null || !auth.equals(correctAuth)) {
                    final String auth_failed_headers = "HTTP/1.0 401 Authorization Required\r\n"
                            + "Server: USB Camera Server from " + getDeviceInfo() + "\r\n"
                            + "WWW-Authenticate: Basic realm=\"USB Camera Server from " + getDeviceInfo() + "\"\r\n"
                            + "\r\n";
                    outputStream.write(auth_failed_headers.getBytes());
                    socket.close();
                    return;
                }
            }

            final boolean put;
            final String path = requestReader.path;
            // Only PUT /put_voice with a Content-Length and Content-Type audio/m4a is accepted;
            // any other PUT is closed without a reply.
            if (put = requestReader.method.equalsIgnoreCase("PUT")) {
                final String contentLength = requestReader.getHeader("Content-Length");
                final String contentType = requestReader.getHeader("Content-Type");
                if (contentLength == null || contentType == null || !contentType.equalsIgnoreCase("audio/m4a")
                        || !path.equalsIgnoreCase("/put_voice")) {
                    socket.close();
                    return;
                }
                try {
                    int contentLengthInt = Integer.parseInt(contentLength);
                    final Context context = contextRef.get();
                    // Bodies of 512 bytes or fewer are dropped and the socket is closed without a
                    // reply; larger ones are saved in the cache directory under a timestamped
                    // name.
                    if (contentLengthInt > 512 && context != null) {
                        final String FILE_NAME_FORMAT = "yyyy-MM-dd.HH.mm.ss";
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FILE_NAME_FORMAT, Locale.US);

                        final File recFile = new File(context.getCacheDir().getPath() + "/" + simpleDateFormat.format(new Date()) + ".m4a");
                        try (final FileOutputStream fos = new FileOutputStream(recFile)) {
                            byte[] buffer = new byte[4096];
                            int read;
                            read = requestReader.read(buffer);
                            // Copies until the stream ends or the declared length has been
                            // consumed, so a client that sends more than Content-Length does not
                            // keep the handler reading.
                            while (read > 0) {
                                fos.write(buffer, 0, read);
                                contentLengthInt -= read;
                                if (contentLengthInt <= 0) break;
                                read = requestReader.read(buffer);
                            }
                        }

                        // The reply is written and the socket closed before playback starts, so
                        // the client does not wait for the clip.
                        final String result = "OK";
                        outputStream.write(buildHeader(result.getBytes().length, "text/plain").getBytes());
                        outputStream.write(result.getBytes());
                        outputStream.flush();
                        socket.close();

                        if (voicePlayer != null) {
                            voicePlayer.release();
                            voicePlayer = null;
                        }
                        voicePlayer = MediaPlayer.create(context, Uri.fromFile(recFile));
                        voicePlayer.setOnCompletionListener(new PlaybackCompletionListener(this, recFile));
                        voicePlayer.start();
                        return;
                    }
                    socket.close();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!requestReader.method.equalsIgnoreCase("GET") || path == null || path.isEmpty()) {
                socket.close();
                return;
            }

            String s = path.toLowerCase(), mime;
            if (s.equals("/")) {
                final String accept = requestReader.getHeader("Accept");
                final String userAgent = requestReader.getHeader("User-Agent");
                if ("application/ogg".equals(accept)) {
                    s = "/audio.opus";
                } else if ((accept == null || !accept.contains("text/html"))
                        && (userAgent == null || !userAgent.toLowerCase().startsWith("mozilla/"))) {
                    s = "/video";
                }
            }

            if (s.equals("/") || s.equals("/index") || s.equals("/main.html")) {
                // Substitutes the placeholders once and caches the result in mainPageHtml, so
                // later changes to the title or strings show only if the cache is emptied.
                if (TextUtils.isEmpty(mainPageHtml)) {
                    try {
                        final Context context = contextRef.get();
                        if (context != null) {
                            final InputStream pageStream = context.getAssets().open("www/main.html");
                            ByteArrayOutputStream result = new ByteArrayOutputStream();
                            byte[] buffer = new byte[8192];
                            int length;
                            while ((length = pageStream.read(buffer)) != -1) {
                                result.write(buffer, 0, length);
                            }
                            final String html = result.toString("UTF-8");
                            mainPageHtml = html.replace("%%TITLE%%", pageTitle)
                                    .replace("%%SNAPSHOT%%", getResString(R.string.snapshot))
                                    .replace("%%SNAPSHOTLIST%%", getResString(R.string.archives))
                                    .replace("%%SVRINFO%%", getResString(R.string.svr_info))
                                    .replace("%%SIZE%%", getResString(R.string.size))
                                    .replace("%%ROTATE%%", getResString(R.string.rotate))
                                    .replace("%%MOTIONDETECTION%%", getResString(R.string.motion_detection))
                                    .replace("%%MOTIONDETECTIONON%%", getResString(R.string.turn_on_motion_detection))
                                    .replace("%%MOTIONDETECTIONOFF%%", getResString(R.string.turn_off_motion_detection))
                                    .replace("%%MOTIONDETECTIONPROMPT%%",
                                            getFormattedString(R.string.motion_detection_prompt, prefs.getInt("motion_timeout", 15)))
                                    .replace("%%SWITCH%%", getResString(R.string.cam_switch))
                                    .replace("%%CP%%", getFormattedString(R.string.cp, Calendar.getInstance().get(Calendar.YEAR)))
                                    .replace("%%APPURL%%", "https://play.google.com/store/apps/details?id=com.example.usbcamera")
                                    .replace("%%APP%%", getResString(R.string.app_name));
                        }
                    } catch (IOException e) {
                        // Ignore error
                    }
                }
                outputStream.write(buildHeader(mainPageHtml.getBytes().length, "text/html").getBytes());
                outputStream.write(mainPageHtml.getBytes());
                outputStream.flush();
                socket.close();
                return;
            }

            // Writes only the multipart header and parks the socket in mjpegClients; the socket is
            // left open for frames written elsewhere.
            if (s.equals("/video")) {
                outputStream.write(("HTTP/1.0 200 OK\r\n"
                        + "Server: USB Camera Server from " + getDeviceInfo() + "\r\n"
                        + "Connection: close\r\n"
                        + "Max-Age: 0\r\n"
                        + "Expires: 0\r\n"
                        + "Cache-Control: no-cache, private\r\n"
                        + "Access-Control-Allow-Origin: *\r\n"
                        + "Date: " + getHttpDate() + "\r\n"
                        + "Pragma: no-cache\r\n"
                        + "Content-Type: multipart/x-mixed-replace; boundary=--BoundaryString\r\n\r\n").getBytes());
                mjpegClients.add(new PeerEndpoint(socket, requestReader.getHeader("User-Agent")));
                scheduleUpdate();
                return;
            }

            // Sends the FLV file header at once, with the video flag set only when a video size is
            // known. onSend later writes the codec configuration before this client's first frame.
            if (s.equals("/live.flv")) {
                outputStream.write(("HTTP/1.1 200 OK\r\n"
                        + "Server: USB Camera Server from " + getDeviceInfo() + "\r\n"
                        + "Connection: Keep-Alive\r\n"
                        + "Access-Control-Allow-Origin: *\r\n"
                        + "Date: " + getHttpDate() + "\r\n"
                        + "Content-Type: video/x-flv\r\n\r\n").getBytes());

                outputStream.write(FlvPublisher.createFlvHeader(videoWidth * videoHeight > 0));
                outputStream.flush();
                flvClients.add(new PeerEndpoint(socket, requestReader.getHeader("User-Agent")));
                scheduleUpdate();
                return;
            }

            // Opus output is refused with 404 until setVideoSize has given a non-zero size.
            if (s.equals("/audio.opus")) {
                if (videoWidth == 0 || videoHeight == 0) {
                    outputStream.write(build404Response().getBytes());
                    outputStream.flush();
                    socket.close();
                    return;
                }
                outputStream.write(("HTTP/1.0 200 OK\r\n"
                        + "Server: USB Camera Server from " + getDeviceInfo() + "\r\n"
                        + "Connection: close\r\n"
                        + "Access-Control-Allow-Origin:*\r\n"
                        + "Expires: -1\r\n"
                        + "Cache-Control: no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0\r\n"
                        + "Pragma: no-cache\r\n"
                        + "Content-Type:application/ogg\r\n\r\n").getBytes());
                opusClients.add(new PeerEndpoint(socket, requestReader.getHeader("User-Agent")));
                scheduleUpdate();
                return;
            }

            // The socket is parked with nothing written; responding to it happens outside this
            // method.
            if (s.equals("/snapshot.jpg")) {
                snapshotSockets.add(socket);
                return;
            }

            if (s.equals("/serverinfo")) {
                final String response = buildServerInfo();
                outputStream.write(buildHeader(response.getBytes().length, "text/plain").getBytes());
                outputStream.write(response.getBytes());
                outputStream.flush();
                socket.close();
                return;
            }

            if (s.equals("/getsnapshot")) {
                ServiceHolder service;
                // If the service is gone, neither header nor body is written and the socket is
                // just closed.
                if ((service = (ServiceHolder) CameraUtils.getReferent(serviceRef)) != null) {
                    final String snapshotName = ((USBCameraService) service).getSnapshotName();
                    String r = getResString(R.string.snapshot) + " " + snapshotName;
                    outputStream.write(buildHeader(r.getBytes().length, "text/plain").getBytes());
                    outputStream.write(r.getBytes());
                }
                outputStream.flush();
                socket.close();
                return;
            }

            if (s.equals("/get_motion_status")) {
                final ServiceHolder serviceHolder;
                String response = "";
                if ((serviceHolder = (ServiceHolder) CameraUtils.getReferent(serviceRef)) != null) {
                    final USBCameraService service = (USBCameraService) serviceHolder;
                    final int motionStatus = service.getMotionStatus();
                    response = Integer.toString(motionStatus);
                }
                outputStream.write(buildHeader(response.getBytes().length, "text/plain").getBytes());
                outputStream.write(response.getBytes());
                outputStream.flush();
                socket.close();
                return;
            }

            if (s.equals("/toggle_motion")) {
                // The motion toggle runs on the main thread through StreamTask code 2; the empty
                // reply goes out without waiting for it.
                mainHandler.post(new StreamTask(this, 2));
                final String result = "";
                outputStream.write(buildHeader(result.getBytes().length, "text/plain").getBytes());
                outputStream.write(result.getBytes());
                outputStream.flush();
                socket.close();
                return;
            }

            if (s.equals("/camswitch")) {
                String camSwitchResult = "";
                // Switching cameras or sizes is refused while more than one MJPEG and FLV viewer
                // are connected in total, since the change affects every viewer.
                if (mjpegClients.size() + flvClients.size() > 1) {
                    camSwitchResult = getResString(R.string.more_than_one_client);
                } else {
                    final ServiceHolder serverService;
                    if ((serverService = (ServiceHolder) CameraUtils.getReferent(serviceRef)) != null) {
                        camSwitchResult = ((USBCameraService) serverService).switchCamera();
                    }
                }
                outputStream.write(buildHeader(camSwitchResult.getBytes().length, "text/plain").getBytes());
                outputStream.write(camSwitchResult.getBytes());
                outputStream.flush();
                socket.close();
                return;
            }

            if (s.startsWith("/size")) {
                // The check uses the original path, so only "/size" in lowercase returns the list.
                // Example: "/SIZE" passes the lowercased prefix test, fails here, parses an empty
                // number and answers send_cmd_failed.
                if (path.equals("/size")) {
                    final String sizeList = buildSizeList();
                    outputStream.write(buildHeader(sizeList.getBytes().length, "text/plain").getBytes());
                    outputStream.write(sizeList.getBytes());
                    outputStream.flush();
                    socket.close();
                    return;
                }
                String sizeConnectionResult;
                if (mjpegClients.size() + flvClients.size() > 1) {
                    sizeConnectionResult = getResString(R.string.more_than_one_client);
                } else {
                    final int i;
                    try {
                        // The index follows the five-character "/size" prefix. Example: "/size3"
                        // sends command 3 to the service.
                        i = Integer.parseInt(path.substring(5));
                        final ServiceHolder serviceHolder = (ServiceHolder) CameraUtils.getReferent(serviceRef);
                        sizeConnectionResult = serviceHolder != null ? ((USBCameraService) serviceHolder).sendCommand(i) : "";
                    } catch (Exception e) {
                        sizeConnectionResult = getResString(R.string.send_cmd_failed);
                    }
                }
                outputStream.write(buildHeader(sizeConnectionResult.getBytes().length, "text/plain").getBytes());
                outputStream.write(sizeConnectionResult.getBytes());
                outputStream.flush();
                socket.close();
                return;
            }

            if (s.equals("/getarchives")) {
                final String archiveList = buildArchiveList();
                outputStream.write(buildHeader(archiveList.getBytes().length, "text/plain").getBytes());
                outputStream.write(archiveList.getBytes());
                outputStream.flush();
                socket.close();
                return;
            }

            if (s.startsWith("/get/ipc_")) {
                try {
                    // Keeps the leading slash of the last segment. Example: "/get/IPC_1.jpg"
                    // passes "/IPC_1.jpg", which serveArchiveFile resolves in the top of the
                    // storage folder.
                    serveArchiveFile(Uri.decode(path.substring(path.lastIndexOf("/"))), outputStream, "image/jpeg", requestReader);
                } catch (Exception e) {
                    // Ignore
                } finally {
                    outputStream.flush();
                    socket.close();
                }
                return;
            }

            if (s.startsWith("/get/ips_")) {
                try {
                    serveArchiveFile(Uri.decode(path.substring(path.lastIndexOf("/"))), outputStream, "video/mp4", requestReader);
                } catch (Exception e) {
                    // Ignore
                } finally {
                    outputStream.flush();
                    socket.close();
                }
                return;
            }

            if (s.startsWith("/get/md/ips_")) {
                try {
                    // Prefixes "/MD" so the lookup walks into the motion subfolder. Example:
                    // "/get/md/IPS_a.mp4" becomes "/MD/IPS_a.mp4".
                    serveArchiveFile("/MD" + Uri.decode(path.substring(path.lastIndexOf("/"))), outputStream, "video/mp4", requestReader);
                } catch (Exception e) {
                    // Ignore
                } finally {
                    outputStream.flush();
                    socket.close();
                }
                return;
            }

            // Serves a player page instead of the file; the video URL is the same path with
            // /media/ replaced by /get/. Example: "/media/md/IPS_a.mp4" points the player at
            // "/get/md/IPS_a.mp4".
            if (s.startsWith("/media/")) {
                try {
                    final InputStream templateStream = getAssets().open("www/VideoTemplete.html");
                    final String filePath = path.substring(path.lastIndexOf("/") + 1);
                    final String urlString = path.replace("/media/", "/get/");
                    ByteArrayOutputStream result = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = templateStream.read(buffer)) != -1) {
                        result.write(buffer, 0, length);
                    }
                    templateStream.close();
                    final String html = result.toString("UTF-8");
                    final String html_content = html.replace("%%TITLE%%", TextUtils.htmlEncode(Uri.decode(filePath)))
                            .replace("%%VIDEOURL%%", TextUtils.htmlEncode(urlString))
                            .replace("%%VIDEOURLENC%%", TextUtils.htmlEncode(urlString))
                            .replace("%%SNAPSHOTLIST%%", getResString(R.string.archives))
                            .replace("%%CP%%", getFormattedString(R.string.cp, Calendar.getInstance().get(Calendar.YEAR)))
                            .replace("%%APPURL%%", "https://play.google.com/store/apps/details?id=com.example.usbcamera")
                            .replace("%%APP%%", getResString(R.string.app_name));
                    outputStream.write(buildHeader(html_content.getBytes().length, "text/html").getBytes());
                    outputStream.write(html_content.getBytes());
                    outputStream.flush();
                    socket.close();
                } catch (Exception e) {
                    // Ignore
                } finally {
                    outputStream.flush();
                    socket.close();
                }
                return;
            }

            try {
                final int lastIndex = path.lastIndexOf("/");
                final String dirPath = "www" + path.substring(0, lastIndex);
                final String fileName = path.substring(lastIndex + 1);
                String[] assetList = getAssets().list(dirPath);
                if (assetList != null) {
                    for (String name : assetList) {
                        if (name.equals(fileName) && (mime = getMimeType(name)) != null) {
                            InputStream assetStream = getAssets().open(dirPath + "/" + name);
                            outputStream.write(buildHeader(assetStream.available(), mime).getBytes());
                            byte[] buffer = new byte[4096];
                            int len = assetStream.read(buffer);
                            while (len != -1) {
                                outputStream.write(buffer, 0, len);
                                outputStream.flush();
                                len = assetStream.read(buffer);
                            }
                            assetStream.close();
                            return;
                        }
                    }
                }
                outputStream.write(build404Response().getBytes());
            } catch (Exception e) {
                // Ignore
            } finally {
                outputStream.flush();
                socket.close();
            }
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
    /**
     * Resolves an archive path to a content URI and length, then hands the stream to
     * serveFileRange. With a chosen storage folder each path segment is looked up in turn and any
     * missing segment or non-file result gets 404. Otherwise MediaStore is searched by display
     * name, in the video store for video/mp4 and the image store for anything else.
     */
    public final void serveArchiveFile(final String path, final OutputStream outputStream, final String mime, final RequestReader requestReader) throws IOException {
        final Context context;
        if ((context = contextRef.get()) == null) return;
        DocumentFile pickedDir = SettingsActivity.getStorageFolder(context);

        Uri uri = null;
        long fileLength = 0;
        if (pickedDir != null) {
            // File.separator is "/" on Android, so "/MD/IPS_a.mp4" gives the segments "MD" and
            // "IPS_a.mp4" after the empty leading one is skipped.
            String[] paths = path.split(File.separator);
            for (String s : paths) {
                if (s == null || s.isEmpty()) {
                    continue;
                }
                pickedDir = pickedDir.findFile(s);
                if (pickedDir == null || !pickedDir.exists()) {
                    outputStream.write(build404Response().getBytes());
                    return;
                }
            }

            if (!pickedDir.isFile()) {
                outputStream.write(build404Response().getBytes());
                return;
            }

            uri = pickedDir.getUri();
            fileLength = pickedDir.length();
        } else {
            if (CameraUtils.isStorageReady(context)) {
                final List<MediaItem> mediaItems =
                        CameraUtils.queryMedia(context, "video/mp4".equals(mime) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                for (MediaItem item : mediaItems) {
                    // In MediaStore mode a "/MD/" path matches a video of that name wherever it is
                    // stored, since only the display name is compared. When nothing matches, uri
                    // stays null and nothing is written.
                    if ((path.startsWith("/MD") && path.equals("/MD/" + item.name)) || path.equals("/" + item.name)) {
                        uri = item.uri;
                        fileLength = item.size;
                        break;
                    }
                }
            }
        }

        if (uri != null) {
            try {
                final InputStream input = context.getContentResolver().openInputStream(uri);
                // try-with-resources closes the buffered stream, and with it the content stream,
                // once the response has been written.
                try (final BufferedInputStream binp = new BufferedInputStream(input)) {
                    serveFileRange(binp, fileLength, outputStream, mime, requestReader);
                }
            } catch (Exception e) {
                outputStream.write(build404Response().getBytes());
            }
        }
    }

    /**
     * Reads key-frame interval and bitrate from preferences, then starts the hardware AVC worker
     * when it is enabled and supported at this size, otherwise the software encoder. If the
     * hardware worker does not report running after start, it is stopped and the software encoder
     * takes over, so one of the two always ends up initialized.
     */
    public final void startAvcEncoder(int width, int height) {
        final SharedPreferences prefs = this.prefs;
        final int keyFrameInterval = prefs.getInt("keyframe_interval", 2);
        final String serverBitrateStr = prefs.getString("server_bitrate", "2");
        float serverBitrateMbps = 2.0f;
        if (serverBitrateStr != null) {
            try {
                serverBitrateMbps = Float.parseFloat(serverBitrateStr);
            } catch (Exception ignored) {
            }
        }
        // The preference is in megabits with binary multiples. Example: "2" gives 2 * 1024 * 1024
        // = 2097152 bits per second.
        int serverBitrateBps = (int) (serverBitrateMbps * 1024 * 1024);
        // Without the custom-bitrate flag the parsed value is discarded and -1 is passed instead.
        if (!prefs.getBoolean("custom_server_bitrate", false)) {
            serverBitrateBps = -1;
        }
        useHwEncoder = prefs.getBoolean("hw_encoder", true);
        final int hwProfilePref = CameraUtils.parseIntOr(0, prefs.getString("hw_encoder_profile", "0"));
        if (hwProfilePref == 0) {
            hwProfile = 1;
        } else if (hwProfilePref == 1) {
            hwProfile = 2;
        } else if (hwProfilePref == 2) {
            hwProfile = 3;
        }

        if (useHwEncoder) {
            useHwEncoder = CodecSupport.isSupported(width, height, "video/avc");
        }

        // The shared EGL context comes from the service when it is still alive, and is null
        // otherwise.
        if (useHwEncoder) {
            EGLContext sharedEglContext = null;
            final ServiceHolder serviceHolder;
            if ((serviceHolder = (ServiceHolder) CameraUtils.getReferent(this.serviceRef)) != null) {
                sharedEglContext = ((USBCameraService) serviceHolder).getEglContext(width, height);
            }
            final boolean useLegacyMediaCodecApi = prefs.getBoolean("hw_use_legacy_api", false);
            avcEncoder.start(sharedEglContext, width, height,
                    useLegacyMediaCodecApi, serverBitrateBps, keyFrameInterval, hwProfile, avcCallback);
            // Ten warm-up frames are set on whichever encoder ends up in use.
            avcEncoder.warmupFrames = 10;
            if (!avcEncoder.isRunning()) {
                avcEncoder.stop();
                useHwEncoder = false;
                h264Encoder.initialize(width, height, serverBitrateBps, keyFrameInterval);
                h264Encoder.warmupFrames = 10;
            }
        } else {
            h264Encoder.initialize(width, height, serverBitrateBps, keyFrameInterval);
            h264Encoder.warmupFrames = 10;
        }
    }
    /**
     * Same preference pattern as the AVC path with HEVC keys. There is no software fallback: the
     * hardware worker is started with profile 0 whether or not it comes up.
     */
    public final void startHevcEncoder(int width, int height) {
        EGLContext sharedEglContext = null;
        final ServiceHolder serviceHolder;
        if ((serviceHolder = (ServiceHolder) CameraUtils.getReferent(this.serviceRef)) != null) {
            sharedEglContext = ((USBCameraService) serviceHolder).getEglContext(width, height);
        }
        final SharedPreferences prefs = this.prefs;
        final int keyFrameInterval = prefs.getInt("hevc_keyframe_interval", 2);
        final String serverBitrateStr = prefs.getString("server_hevc_bitrate", "2");
        float serverBitrateMbps = 2.0f;
        if (serverBitrateStr != null) {
            try {
                serverBitrateMbps = Float.parseFloat(serverBitrateStr);
            } catch (Exception ignored) {
            }
        }
        int serverBitrateBps = (int) (serverBitrateMbps * 1024 * 1024);
        if (!prefs.getBoolean("custom_server_hevc_bitrate", false)) {
            serverBitrateBps = -1;
        }
        final boolean useLegacyMediaCodecApi = prefs.getBoolean("hw_use_legacy_api", false);
        hevcEncoder.start(sharedEglContext, width, height,
                useLegacyMediaCodecApi, serverBitrateBps, keyFrameInterval, 0, hevcCallback);
        hevcEncoder.warmupFrames = 10;
    }
    /**
     * AV1 counterpart of startHevcEncoder, reading the AV1 preference keys and also passing
     * profile 0.
     */
    public final void startAv1Encoder(int width, int height) {
        EGLContext sharedEglContext = null;
        final ServiceHolder serviceHolder;
        if ((serviceHolder = (ServiceHolder) CameraUtils.getReferent(this.serviceRef)) != null) {
            sharedEglContext = ((USBCameraService) serviceHolder).getEglContext(width, height);
        }
        final SharedPreferences prefs = this.prefs;
        final int keyFrameInterval = prefs.getInt("av1_keyframe_interval", 2);
        final String serverBitrateStr = prefs.getString("server_av1_bitrate", "2");
        float serverBitrateMbps = 2.0f;
        if (serverBitrateStr != null) {
            try {
                serverBitrateMbps = Float.parseFloat(serverBitrateStr);
            } catch (Exception ignored) {
            }
        }
        int serverBitrateBps = (int) (serverBitrateMbps * 1024 * 1024);
        if (!prefs.getBoolean("custom_server_av1_bitrate", false)) {
            serverBitrateBps = -1;
        }
        final boolean useLegacyMediaCodecApi = prefs.getBoolean("hw_use_legacy_api", false);
        av1Encoder.start(sharedEglContext, width, height,
                useLegacyMediaCodecApi, serverBitrateBps, keyFrameInterval, 0, av1Callback);
        av1Encoder.warmupFrames = 10;
    }
    /**
     * Fans one AVC frame out to every output that chose AVC. SRT takes the Annex B bytes as they
     * are; FLV and RTMP need length-prefixed units, so the frame is converted once and the result
     * shared, and RTSP then takes the converted form too. Without FLV or RTMP consumers, RTSP
     * receives the raw Annex B frame instead.
     */
    public final void sendAvcFrame(ByteBuffer annexB, int length, ByteBuffer csd, int csdLength, boolean isKeyFrame, int width, int height, long presentationTimeUs) {
        if (annexB == null || length <= 0) {
            return;
        }
        // Every SRT publisher in the list is sent the frame, not only the ones reporting
        // isStreaming.
        if (hasSrtPublisherConnected() && srtFormat == 0) {
            for (SRTPublisher p : srtPublishers) {
                p.sendVideo(annexB, length, presentationTimeUs, isKeyFrame);
            }
        }
        final boolean hasRtmpAvc = hasRtmpPublisherConnected() && rtmpFormat == 0;
        if ((!flvClients.isEmpty() && flvFormat == 0) || hasRtmpAvc) {
            ByteBuffer avccBuffer;
            // Twice the input length is the capacity given to the conversion, grown only when a
            // larger frame arrives.
            if ((avccBuffer = avcAvccBuffer) == null || avccBuffer.capacity() < (length * 2)) {
                avccBuffer = ByteBuffer.allocateDirect(length * 2);
                avcAvccBuffer = avccBuffer;
            }
            final int avccSize = RTMPPublisher.nativeAnnexToAVCC(annexB, length, avccBuffer);
            if (flvFormat == 0) {
                if (!flvClients.isEmpty()) {
                    // Codec metadata is refreshed on every key frame, before the key frame itself
                    // is sent, so the configuration always precedes it.
                    if (isKeyFrame)
                        flvPublisher.setH264Metadata(csd, csdLength, width, height, videoWidth, videoHeight);
                    flvPublisher.sendH264Packet(avccBuffer, avccSize, presentationTimeUs, isKeyFrame);
                } else {
                    flvPublisher.reset();
                }
            }
            if (hasRtmpAvc) {
                for (RTMPPublisher multiplexer : rtmpPublishers) {
                    if (isKeyFrame)
                        multiplexer.setH264Metadata(csd, csdLength, width, height, videoWidth, videoHeight);
                    multiplexer.sendH264Packet(avccBuffer, avccSize, presentationTimeUs, isKeyFrame);
                }
            }
            if (isRtspActive() && !rtspUseHevc) {
                rtspStreamer.sendH264AvccPacket(avccBuffer, avccSize, presentationTimeUs, isKeyFrame);
            }
        } else if (isRtspActive() && !rtspUseHevc) {
            rtspStreamer.sendH264Packet(annexB, length, presentationTimeUs, isKeyFrame);
        }
    }
    /**
     * HEVC mirror of sendAvcFrame using the HEVC format fields; the same native conversion routine
     * produces the length-prefixed units.
     */
    public final void sendHevcFrame(ByteBuffer annexB, int length, ByteBuffer csd, int csdLength, boolean isKeyFrame, int width, int height, long presentationTimeUs) {
        if (annexB == null || length <= 0) {
            return;
        }
        if (hasSrtPublisherConnected() && srtFormat == 1) {
            for (SRTPublisher p : srtPublishers) {
                p.sendVideo(annexB, length, presentationTimeUs, isKeyFrame);
            }
        }
        final boolean hasRtmpHevc = hasRtmpPublisherConnected() && rtmpFormat == 1;
        if ((!flvClients.isEmpty() && flvFormat == 1) || hasRtmpHevc) {
            ByteBuffer hvccBuffer;
            if ((hvccBuffer = hevcAvccBuffer) == null || hvccBuffer.capacity() < (length * 2)) {
                hvccBuffer = ByteBuffer.allocateDirect(length * 2);
                hevcAvccBuffer = hvccBuffer;
            }
            final int hvccSize = RTMPPublisher.nativeAnnexToAVCC(annexB, length, hvccBuffer);
            if (flvFormat == 1) {
                if (!flvClients.isEmpty()) {
                    if (isKeyFrame)
                        flvPublisher.setHevcMetadata(csd, csdLength, width, height, videoWidth, videoHeight);
                    flvPublisher.sendHevcPacket(hvccBuffer, hvccSize, presentationTimeUs, isKeyFrame);
                } else {
                    flvPublisher.reset();
                }
            }
            if (hasRtmpHevc) {
                for (RTMPPublisher multiplexer : rtmpPublishers) {
                    if (isKeyFrame)
                        multiplexer.setHevcMetadata(csd, csdLength, width, height, videoWidth, videoHeight);
                    multiplexer.sendHevcPacket(hvccBuffer, hvccSize, presentationTimeUs, isKeyFrame);
                }
            }
            if (isRtspActive() && rtspUseHevc) {
                rtspStreamer.sendHevcHvccPacket(hvccBuffer, hvccSize, presentationTimeUs, isKeyFrame);
            }
        } else if (isRtspActive() && rtspUseHevc) {
            rtspStreamer.sendHevcPacket(annexB, length, presentationTimeUs, isKeyFrame);
        }
    }
    /**
     * The software encoder counts as open when its native handle is non-zero, the state the
     * constructor starts from.
     */
    public final void stopAvcEncoder() {
        if (h264Encoder.encoderHandle != 0L) {
            h264Encoder.close();
        }
        if (avcEncoder.isRunning()) {
            avcEncoder.stop();
        }
    }
    public final void stopHevcEncoder() {
        if (hevcEncoder.isRunning()) {
            hevcEncoder.stop();
        }
    }

    /**
     * Loads credentials and the title, opens the listening socket with a backlog of 10 and starts
     * the accept thread. If the socket cannot be opened it returns with running still false and
     * nothing else set up. After that it wires the FLV and RTSP callbacks, takes the multicast
     * lock, sets up port mapping, registers the network receiver, and only then marks the server
     * running.
     */
    public final void startServer() {
        if (running) return;
        final Context context = contextRef.get();
        if (context == null) {
            return;
        }
        final int port = getHttpPort();
        final SharedPreferences prefs = this.prefs;
        userName = prefs.getString("User", "admin");
        password = prefs.getString("Password", "admin");
        pageTitle = MainFragment.getLiveVideoTitle(context);
        if (userName == null) {
            userName = "";
        }
        if (password == null) {
            password = "";
        }

        try {
            @SuppressWarnings("resource")
            final ServerSocket serverSocket = new ServerSocket(port, 10);
            listenThread = new SocketAcceptThread(this, serverSocket);
            listenThread.start();
        } catch (IOException e) {
            return;
        }
        flvPublisher.setSendCallback(this);
        flvPublisher.startPublish();
        rtspStreamer.setStatusCallback(this);
        final WifiManager.MulticastLock m;
        if ((m = multicastLock) != null && !m.isHeld())
            m.acquire();

        setupPortMapping();

        IntentFilter ci = new IntentFilter();
        ci.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        ci.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        if (networkReceiver == null) {
            networkReceiver = new NetworkChangeReceiver(this);
        }
        context.registerReceiver(networkReceiver, ci);

        // A non-empty custom title replaces the one taken from MainFragment, and is read after the
        // socket opens, before any page is built.
        final String customTitle = prefs.getString("PageTitle", "");
        if (!TextUtils.isEmpty(customTitle)) {
            pageTitle = customTitle;
        }
        running = true;
        final ServiceHolder serverService;
        if ((serverService = (ServiceHolder) CameraUtils.getReferent(serviceRef)) != null) {
            // The password is stored in hidden_auth_info once announced, so the message including
            // credentials appears only when the password changes; otherwise the plain start
            // message is shown.
            if (!userName.isEmpty() && !password.isEmpty() && !password.equals(prefs.getString("hidden_auth_info", ""))) {
                final SharedPreferences.Editor edit = prefs.edit();
                edit.putString("hidden_auth_info", password);
                edit.apply();
                final String msg = getResString(R.string.server_start) + " " + getResString(R.string.user) + ":" + userName + " "
                        + getResString(R.string.passwd) + ":" + password;
                ((USBCameraService) serverService).showMessage(msg);
            } else {
                final String msg = getResString(R.string.server_start);
                ((USBCameraService) serverService).showMessage(msg);
            }
        }
    }
    /**
     * Re-reads local addresses and queues UPnP mappings for the HTTP port, and for the RTSP port
     * when RTSP is running. With hotspot on, no network, UPnP turned off or only a local address,
     * it sends status 6 instead. Status 13 is sent in every case at the end.
     */
    public final void setupPortMapping() {
        final Context context = contextRef.get();
        if (context == null) {
            return;
        }
        final int port = getHttpPort();

        final ServiceHolder serverService;
        serverService = (ServiceHolder) CameraUtils.getReferent(serviceRef);

        addresses = null;
        if (CameraUtils.isHotspotEnabled(context)) {
            if (serverService != null)
                ((USBCameraService) serverService).sendStatusBroadcast(6);
        } else if (!CameraUtils.hasNoNetwork(context)) {
            addresses = CameraUtils.getLocalAddresses(context);
            final List<String> addrFour = addresses.get(4);

            final String wanIp = addrFour.isEmpty() ? "" : addrFour.get(0);
            final String localIp = "127.0.0.1";
            boolean localOnly = true;
            if (!localIp.endsWith(wanIp) && !TextUtils.isEmpty(wanIp)) {
                localOnly = false;
                ioExecutor.execute(new HostResolveTask(this, wanIp, context, 4));
            }

            if (prefs.getBoolean("upnp_on", true) && !localOnly) {
                final int httpPort = port;
                final ConnectState upnpDevice = upnpManager;
                upnpDevice.executor.execute(
                        new ConnectTask(upnpDevice, httpPort, wanIp, "USB Camera for Android HTTP"));
                if (rtspStreamer.isRunning()) {
                    final int rtspPort = getRtspPort();
                    upnpDevice.executor.execute(new ConnectTask(upnpDevice, rtspPort, wanIp, "USB Camera for Android RTSP"));
                }
            } else {
                if (serverService != null)
                    ((USBCameraService) serverService).sendStatusBroadcast(6);
            }
        } else {
            if (serverService != null)
                ((USBCameraService) serverService).sendStatusBroadcast(6);
        }

        if (serverService != null)
            ((USBCameraService) serverService).sendStatusBroadcast(13);
    }

    /**
     * Tears the server down in a fixed order: running cleared first, lock released, receiver
     * unregistered, port mappings removed, listener closed and joined, then every parked client
     * socket closed and the lists cleared. Encoders still needed by RTMP or SRT publishers, which
     * are not stopped here, are kept running.
     */
    public final void stop() {
        running = false;
        mainHandler.post(new StreamTask(this, 5));
        WifiManager.MulticastLock m;
        if ((m = multicastLock) != null && m.isHeld())
            m.release();

        ioExecutor.execute(new StreamTask(this, 0));

        try {
            final Context context = contextRef.get();
            if (context != null) {
                final NetworkChangeReceiver r;
                if ((r = networkReceiver) != null) {
                    context.unregisterReceiver(r);
                }
            }
            networkReceiver = null;
        } catch (Exception ignored) {}

        final ConnectState upnpDevice = upnpManager;
        upnpDevice.executor.execute(new androidx.activity.ActionRunnable(15, upnpDevice));

        if (listenThread != null) {
            try {
                // Closing the ServerSocket makes a blocked accept throw, so the join below can
                // complete once the listen thread ends.
                listenThread.serverSocket.close();
            } catch (Exception ignored) {}
        }
        try {
            if (listenThread != null)
                listenThread.join();
        } catch (Exception ignored) {}

        for (PeerEndpoint peerEndpoint : mjpegClients) {
            if (peerEndpoint.socket != null) {
                try {
                    peerEndpoint.socket.close();
                } catch (IOException ignored) {}
            }
        }
        mjpegClients.clear();
        for (PeerEndpoint peerEndpoint : flvClients) {
            if (peerEndpoint.socket != null) {
                try {
                    peerEndpoint.socket.close();
                } catch (IOException ignored) {}
            }
        }
        flvClients.clear();
        for (Socket sock : snapshotSockets) {
            if (sock != null) {
                try {
                    sock.close();
                } catch (IOException ignored) {}
            }
        }
        snapshotSockets.clear();
        for (PeerEndpoint peerEndpoint : opusClients) {
            if (peerEndpoint.socket != null) {
                try {
                    peerEndpoint.socket.close();
                } catch (IOException ignored) {}
            }
        }
        opusClients.clear();
        flvPublisher.stopPublish();
        rtspStreamer.stopPublish();
        synchronized (sessions) {
            sessions.clear();
        }
        rtspSessionCount = 0;
        prepared = false;

        // needsAvc, needsHevc and usesAv1 are evaluated after the local clients and RTSP have been
        // cleared, so only RTMP and SRT demand can keep an encoder alive.
        if (!hasRtmpOrSrt()) {
            aacEncoder.release();
        }
        if (!needsAvc()) {
            stopAvcEncoder();
        }
        if (!needsHevc()) {
            stopHevcEncoder();
        }
        final EncodeWorker e;
        if (!usesAv1() && (e = av1Encoder).isRunning()) {
            e.stop();
        }
        if (this.audioCodec.handle != 0L) {
            this.audioCodec.releaseEncoder();
        }

        final ServiceHolder serverService;
        if ((serverService = (ServiceHolder) CameraUtils.getReferent(serviceRef)) != null) {
            final USBCameraService service = (USBCameraService) serverService;
            UVCCamera c;
            if ((c = service.uvcCamera) != null) c.setEnableMJPGOutput(false);
            service.releaseDevices();
            service.sendStatusBroadcast(11);
        }
        // Drops every callback and message still queued on the main handler, including resetTask.
        mainHandler.removeCallbacksAndMessages(null);
    }
    /**
     * Toggles RTSP. When running it queues removal of the RTSP port mapping and stops the
     * streamer; otherwise it starts the streamer with the current sizes, credentials and codec
     * choice and, on success, redoes port mapping. Sessions and the prepared flag are reset in
     * both cases, and a UI update is queued afterwards.
     */
    public final void restartRtsp() {
        synchronized (sessions) {
            sessions.clear();
        }
        rtspSessionCount = 0;
        prepared = false;

        final int port = getRtspPort();
        if (rtspStreamer.isRunning()) {
            final ConnectState upnpDevice = this.upnpManager;
            upnpDevice.executor.execute(new androidx.emoji2.text.RemovePortMappingTask(port, 5, upnpDevice));
            rtspStreamer.stopPublish();
        } else {
            final Context context = contextRef.get();
            if (context != null) {
                if (rtspStreamer.startPublish(port, inputWidth, inputHeight, videoWidth, videoHeight, pageTitle, userName, password, rtspUseHevc)) {
                    setupPortMapping();
                } else {
                    Toast.makeText(context, R.string.rtsp_unable_start, Toast.LENGTH_LONG).show();
                }
            }
        }
        scheduleUpdate();
    }
    public final void updateStatusAsync(boolean needsUpdate) {
        final com.github.clans.fab.StatusBroadcastTask r = new com.github.clans.fab.StatusBroadcastTask(1, this, needsUpdate);
        mainHandler.post(r);
    }

    /**
     * Equal sizes change nothing. A new size releases both audio encoders; the Opus codec is
     * released only when its handle shows it was opened.
     */
    public final void setVideoSize(int width, int height) {
        if (videoWidth != width || videoHeight != height) {
            videoWidth = width;
            videoHeight = height;
            aacEncoder.release();
            if (audioCodec.handle != 0L) {
                audioCodec.releaseEncoder();
            }
        }
    }

    /**
     * Marks RTSP as prepared, tells the service on its main thread, and pushes resetTask ten
     * seconds into the future; removing it first means repeated calls only move the deadline.
     */
    @Override
    public final void onPrepared() {
        this.prepared = true;
        final ServiceHolder serverService;
        if ((serverService = (ServiceHolder) CameraUtils.getReferent(serviceRef)) != null) {
            final boolean prepared = this.prepared;
            ((USBCameraService) serverService).runOnMainThread(new com.github.clans.fab.StatusBroadcastTask(2, (USBCameraService) serverService, prepared));
        }
        mainHandler.removeCallbacks(resetTask);
        mainHandler.postDelayed(resetTask, 10000);
    }
    /**
     * Writes one FLV tag buffer to every FLV client. A client that has not had the codec
     * configuration is skipped until a call with needsReset, which sends configuration, parameter
     * sets and audio header before the frame and marks the client. Each buffer is rewound before
     * each write because writing advances its position, so every client gets the full buffer.
     * Clients whose write fails are removed together after the loop, followed by a UI update.
     */
    @Override
    public final void onSend(ByteBuffer configBuffer, ByteBuffer spsPpsBuffer, ByteBuffer aacHeaderBuffer, ByteBuffer frameBuffer, boolean needsReset) {
        final ArrayList<PeerEndpoint> failedClients = sendFailures;
        failedClients.clear();
        final CopyOnWriteArrayList<PeerEndpoint> clients = flvClients;
        for (PeerEndpoint peerEndpoint : clients) {
            final Socket clientSocket = peerEndpoint.socket;
            try {
                if (!peerEndpoint.flagged) {
                    if (!needsReset) continue;
                    ((Buffer) configBuffer).position(0);
                    final OutputStream out = clientSocket.getOutputStream();
                    final WritableByteChannel ch = Channels.newChannel(out);
                    ch.write(configBuffer);
                    if (spsPpsBuffer != null) {
                        ((Buffer) spsPpsBuffer).position(0);
                        ch.write(spsPpsBuffer);
                    }
                    if (aacHeaderBuffer != null) {
                        ((Buffer) aacHeaderBuffer).position(0);
                        ch.write(aacHeaderBuffer);
                    }
                    out.flush();
                    peerEndpoint.flagged = true;
                }
                ((Buffer) frameBuffer).position(0);
                final OutputStream out = clientSocket.getOutputStream();
                final WritableByteChannel ch = Channels.newChannel(out);
                ch.write(frameBuffer);
                out.flush();
            } catch (IOException e) {
                failedClients.add(peerEndpoint);
            }
        }
        if (!failedClients.isEmpty()) {
            clients.removeAll(failedClients);
            scheduleUpdate();
        }
    }
    /**
     * A true flag stores a peer for the session id, with no socket; false removes the id. A
     * repeated id replaces the earlier peer.
     */
    @Override
    public final void onConnection(int id, String userAgent, String hostName, boolean isPublisher) {
        synchronized (sessions) {
            if (isPublisher) {
                final PeerEndpoint peerEndpoint = new PeerEndpoint(null, hostName, userAgent);
                sessions.put(id, peerEndpoint);
            } else {
                sessions.remove(id);
            }
        }
    }
    /**
     * A count of zero clears prepared, so isRtspActive turns false and RTSP no longer keeps
     * encoders alive.
     */
    @Override
    public final void onSessionCount(int count) {
        if (count == 0) prepared = false;
        rtspSessionCount = count;
        scheduleUpdate();
    }
}
