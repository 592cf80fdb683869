/*
 * Drives the audio items of the main screen's options menu against the virtual camera and its USB
 * microphone. openMainScreen starts the service, attaches the camera, waits until both the camera
 * and the USB audio capture are running, and then builds the main screen; tapMenu finds an item in
 * the prepared menu, checks that it is enabled and selects it. Each test then checks the effect
 * through service fields, saved preferences, the decoded Opus stream served over HTTP, or the PCM
 * handed to AudioTracks. loudPlayback counts the loud samples played, request runs a blocking
 * client call on another thread while the main looper keeps turning, and opusPeak parses Ogg pages
 * and decodes them with Concentus.
 */
package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.gallalio.android.usbcamera.TestSupport.freePort;
import static com.gallalio.android.usbcamera.TestSupport.mainScreen;
import static com.gallalio.android.usbcamera.TestSupport.menuItem;
import static com.gallalio.android.usbcamera.TestSupport.runUntil;
import static com.gallalio.android.usbcamera.TestSupport.startService;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.USBVideo.VirtualUsbCamera;
import com.gallalio.android.usbcamerapro.R;

import io.github.jaredmdobson.concentus.OpusDecoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/** The audio items of the main screen's options menu, used on the virtual camera and its
 *  microphone. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenAudioTest {
    /**
     * Robolectric's application, giving access to preferences, system services, permissions and
     * strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<USBCameraService> service;
    private ActivityController<MainActivity> activity;
    /**
     * The activity instance behind the controller, used by tapMenu and by the gesture test.
     */
    private MainActivity main;

    @After
    public void tearDown() {
        // The activity is ended before the service, so no receiver or thread outlives the test.
        if (activity != null) activity.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    /** The service with the camera and its microphone open, and the main screen connected to it
     *  (the licence refusal, posted behind, still pending). */
    private USBCameraService openMainScreen() throws Exception {
        service = startService();
        VirtualUsbCamera.attach();
        // Both conditions are needed: the audio tests read usbAudio right away, and it starts
        // separately from the camera.
        runUntil(() -> service.get().isCameraOpened() && service.get().usbAudio != null && service.get().usbAudio.isRunning());
        activity = mainScreen();
        main = activity.get();
        return service.get();
    }

    /** Taps the options item titled title, as the activity builds and prepares the menu. */
    private void tapMenu(int title) {
        final MenuItem item = menuItem(main, title);
        // A disabled item would mean the menu was prepared without the audio it depends on.
        assertTrue(item.isEnabled());
        assertTrue(main.onOptionsItemSelected(item));
    }

    @Test
    public void mixDialogSilencesTheUsbMicrophoneAndMixesTheBuiltInOneOnAudioOpus() throws Exception {
        // auto_server_after_connected makes the camera server start once the camera connects,
        // listening on this free port, stored as a string.
        final int port = freePort();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_server_after_connected", true)
                .putString("Port", Integer.toString(port)).commit();
        // The built-in microphone (enable_mic, on by default) hears a square wave at about -24 dBFS;
        // the USB microphone sends its tone at -12 dBFS.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Replaces what the built-in microphone records; sample keeps counting across reads, so
        // the square wave continues from one buffer to the next. Samples 0–23 are 2000, samples
        // 24–47 are -2000, and the pattern repeats.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int sample;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
                // 16-bit samples in native byte order, as AudioRecord gives them.
                for (int i = 0; i + 1 < size; i += 2)
                    buffer.order(ByteOrder.nativeOrder()).putShort(i, (short) (sample++ / 24 % 2 == 0 ? 2000 : -2000));
                // Claims every requested byte; the loop stops before an odd last byte rather than
                // writing past size.
                return size;
            }
        });
        final USBCameraService camera = openMainScreen();
        // The stream request below needs the server to be accepting connections already.
        runUntil(() -> camera.cameraServer.running);

        // The USB slider moved to 0 % with the arrow key, then OK.
        tapMenu(R.string.mix_volume);
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        final MixVolumeView view = (MixVolumeView) shadowOf(dialog).getView();
        assertEquals(100, view.usbAudioSeekBar.getProgress());
        // Each DPAD_LEFT press lowers the progress by the bar's key increment; the loop repeats
        // until it reaches 0.
        while (view.usbAudioSeekBar.getProgress() > 0)
            view.usbAudioSeekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("0%", view.usbAudioVolText.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the OK button posts, so the settings are saved before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The mix settings are stored as JSON text under this key; only the USB volume field is
        // checked.
        assertTrue(camera.preferences.getString("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_mix_volume_settings", "").contains("\"usbAudioMixVolume\":0"));

        // Only the built-in microphone is heard; with its slider at 0 % too, nothing.
        final int mic = request(() -> opusPeak(port));
        // Only the built-in wave of amplitude 2000 should be heard, and lossy Opus coding stays
        // within 1000–4000; a -12 dBFS USB tone, about 8200 at full scale 32767, would pass 4000.
        assertTrue("peak " + mic, mic > 1000 && mic < 4000);
        tapMenu(R.string.mix_volume);
        final MixVolumeView again = (MixVolumeView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The 0 % saved earlier is what the reopened dialog shows.
        assertEquals(0, again.usbAudioSeekBar.getProgress());
        // No OK is pressed this time: the silence check shows that moving the slider takes effect
        // while the dialog is still open.
        while (again.builtInMicSeekBar.getProgress() > 0)
            again.builtInMicSeekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        final int silence = request(() -> opusPeak(port));
        assertTrue("peak " + silence, silence < 100);
    }

    @Test
    public void formatDialogChoiceReachesTheCapture() throws Exception {
        final USBCameraService camera = openMainScreen();
        // The capture starts as 48 kHz stereo, so both values change in the dialog below.
        assertEquals(48000, camera.usbAudio.getSampleRate());
        assertEquals(2, camera.usbAudio.getChannelCount());

        tapMenu(R.string.audio_format);
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        final AudioFormatView view = (AudioFormatView) shadowOf(dialog).getView();
        assertEquals(48000, view.sampleRateSpinner.getSelectedItem());
        // getPosition looks up the index of the 44100 entry, so the test does not depend on the
        // order of the adapter's list.
        view.sampleRateSpinner.setSelection(((ArrayAdapter<Integer>) view.sampleRateSpinner.getAdapter()).getPosition(44100));
        view.channelSpinner.setSelection(((ArrayAdapter<Integer>) view.channelSpinner.getAdapter()).getPosition(1));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The capture restarts in the new format; the null check covers the moment between stop
        // and restart.
        runUntil(() -> camera.usbAudio != null && camera.usbAudio.getSampleRate() == 44100 && camera.usbAudio.getChannelCount() == 1);
        // The camera restarted in the format it had.
        assertEquals(UVCCamera.mjpegFormat, camera.uvcCamera.getCurrentSize().format);
    }

    @Test
    public void inputRouteDialogRoutesTheMicrophone() throws Exception {
        final AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        // The wired headset becomes the only input device the AudioManager reports.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setInputDevices(Collections.singletonList(headset));
        final USBCameraService camera = openMainScreen();

        tapMenu(R.string.audio_input);
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The list has two entries; the asserts below show that item 1 is the headset.
        assertEquals(2, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(1);
        // Picking an item both applies the route and closes the dialog.
        assertFalse(dialog.isShowing());
        assertEquals(headset, camera.audioInputDevice);
        // The device id is saved, so the choice can be found again later.
        assertEquals(headset.getId(), camera.preferences.getInt("last_audio_input_device_id", -1));
    }

    @Test
    public void playbackSwitchPlaysTheUsbAudioThroughAnAudioTrack() throws Exception {
        final USBCameraService camera = openMainScreen();
        // The listener is registered before the switch, so no buffer the track plays is missed.
        final AtomicInteger loud = loudPlayback();
        tapMenu(R.string.audio_playback);
        // Playback is proven by more than 100 loud samples, not by state alone; the play state is
        // checked after that.
        runUntil(() -> loud.get() > 100);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, camera.audioTrack.getPlayState());
    }

    @Test
    public void usbAudioInputSwitchesToAnotherUsbAudioDevice() throws Exception {
        final USBCameraService camera = openMainScreen();
        // A USB sound card with a microphone: audio control and audio streaming, no video.
        final UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 100);
        final UsbInterface[] interfaces = {new UsbInterface(0, 0, null, 1, 1, 0), new UsbInterface(1, 0, null, 1, 2, 0),
                new UsbInterface(1, 1, null, 1, 2, 0)};
        // Alternate setting 0 has no endpoints (the idle setting); setting 1 has one isochronous
        // IN endpoint, address 0x82 with attributes 0x05.
        for (UsbInterface usbInterface : interfaces)
            usbInterface.setEndpoints(usbInterface.getAlternateSetting() == 0 ? new UsbEndpoint[0] : new UsbEndpoint[]{new UsbEndpoint(0x82, 0x05, 192, 4)});
        config.setInterfaces(interfaces);
        // plugIn attaches the device to the virtual USB host with a serial from
        // VirtualUsbCamera.serial.
        final UsbDevice soundCard = VirtualUsbCamera.plugIn(new UsbDevice.Builder("/dev/bus/usb/001/005", 0x0d8c, 0x0014, 0, 0, 0,
                "C-Media", "USB Audio Device", "1.00", new UsbConfiguration[]{config}, "", false, true, false, false, false)
                .build(VirtualUsbCamera.serial("")));
        // The sound card must be in the monitor's device list before the menu can offer it.
        runUntil(() -> camera.usbMonitor.getDeviceList().contains(soundCard));

        tapMenu(R.string.usb_audio_prompt_title);
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The list has the camera's microphone and the sound card; the wait below shows that item
        // 1 is the sound card.
        assertEquals(2, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(1);
        // Waits until capture has moved to the sound card and is running again.
        runUntil(() -> camera.usbAudio != null && soundCard.equals(camera.usbAudio.getDevice()) && camera.usbAudio.isRunning());
        // Its tone is what the playback switch plays.
        final AtomicInteger loud = loudPlayback();
        tapMenu(R.string.audio_playback);
        runUntil(() -> loud.get() > 100);
    }

    @Test
    public void dragOnThePreviewWithGestureControlChangesTheMusicVolume() throws Exception {
        openMainScreen();
        // Turns gesture control on, so drags on the touch layer adjust the volume.
        tapMenu(R.string.gesture_control);
        // Laid out on screen; the licence refusal closes the activity meanwhile, its views stay.
        activity.visible();
        final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        final int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Pressed, held a moment, then dragged up 300 px.
        final long down = SystemClock.uptimeMillis();
        main.volumeView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 400, 0));
        // Holds the press 700 ms on Robolectric's clock before any movement.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Moves from y=380 to y=100 in 20 px steps: 15 events and 300 px upward in all.
        for (int y = 380; y >= 100; y -= 20)
            main.volumeView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 200, y, 0));
        main.volumeView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 200, 100, 0));
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > before);
    }

    /** Counts the samples above -18 dBFS that the app's AudioTracks play. */
    private static AtomicInteger loudPlayback() {
        final AtomicInteger loud = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (int i = 0; i + 1 < data.length; i += 2)
                if (Math.abs((short) (data[i] & 0xFF | data[i + 1] << 8)) > 4000) loud.incrementAndGet();
        });
        return loud;
    }

    /** Runs the request on another thread while the main looper keeps running. */
    private static <T> T request(Callable<T> call) throws Exception {
        // A single thread for the client, so the main thread stays free for runUntil to drive the
        // looper.
        final ExecutorService client = Executors.newSingleThreadExecutor();
        try {
            final Future<T> result = client.submit(call);
            // runUntil keeps running main-looper tasks, which the server may need in order to
            // answer, until the request completes.
            runUntil(result::isDone);
            return result.get();
        } finally {
            // Interrupts the client if it is still blocked, so no thread outlives the test.
            client.shutdownNow();
        }
    }

    /** The largest sample of /audio.opus decoded with Concentus, over the Ogg pages (one packet
     *  each, after OpusHead and OpusTags) from 200 ms to 600 ms of the stream. */
    private static int opusPeak(int port) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/audio.opus").openConnection();
        // The stream requires Basic authentication; the credentials are Base64-encoded as that
        // scheme requires.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
        // Reads may block for up to 60 seconds before the read times out.
        connection.setReadTimeout(60000);
        try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
            OpusDecoder decoder = null;
            int channels = 0;
            // Room for 5760 samples per channel, the largest Opus frame at 48 kHz, for two
            // channels interleaved.
            final short[] pcm = new short[5760 * 2];
            int peak = 0;
            for (int page = 0; page < 32; page++) {
                // Every Ogg page begins with a 27-byte header whose byte 26 is the number of
                // lacing values that follow.
                final byte[] header = new byte[27];
                in.readFully(header);
                final byte[] lacing = new byte[header[26] & 0xFF];
                in.readFully(lacing);
                int size = 0;
                // The body size is the sum of the unsigned lacing values: 255 and 10 give 265
                // bytes.
                for (byte length : lacing) size += length & 0xFF;
                final byte[] packet = new byte[size];
                in.readFully(packet);
                if (page == 0) {
                    // Page 0 carries OpusHead, whose byte 9 is the channel count used to build the
                    // decoder.
                    channels = packet[9];
                    decoder = new OpusDecoder(48000, channels);
                } else if (page > 1) {
                    // decode returns samples per channel, so multiplying by channels gives the
                    // count of interleaved values in pcm.
                    final int samples = decoder.decode(packet, 0, size, pcm, 0, 5760, false) * channels;
                    // Pages 2–11 are decoded but left out of the peak, so only later audio, after
                    // the stream settles, is measured.
                    for (int i = 0; page >= 12 && i < samples; i++) peak = Math.max(peak, Math.abs(pcm[i]));
                }
            }
            return peak;
        }
    }
}
