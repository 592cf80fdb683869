/*
 * Reads PCM audio from the service's audioRecord in chunks of one fiftieth of a second and hands
 * each filled chunk, with its byte count, to USBCameraService.handleAudioData. The loop runs until
 * another thread clears running. A read that returns zero or less makes the thread sleep 20 ms and
 * try again, and any exception ends the thread after its stack trace is printed.
 */
package app.ui;

import com.gallalio.android.usbcamera.USBCameraService;

import java.nio.Buffer;
import java.nio.ByteBuffer;

// 音频读取线程, 每次读取约 20 毫秒的数据交给 USBCameraService 处理
public final class AudioReadThread extends Thread {
    public final USBCameraService service;
    /**
     * Volatile, so a false written by another thread is seen by the loop on its next check.
     */
    public volatile boolean running = true;

    public AudioReadThread(USBCameraService usbCameraService) {
        super();
        service = usbCameraService;
    }

    @Override
    public void run() {
        USBCameraService usbCameraService = service;
        this.setName("AudioThread");
        try {
            final int chunksPerSecond = 50;
            // 2 = sizeof(short)
            final int bufferSize = usbCameraService.audioRecord.getSampleRate() * usbCameraService.audioRecord.getChannelCount() * 2 / chunksPerSecond;
            // For example, 48000 Hz stereo gives 48000 * 2 * 2 / 50 = 3840 bytes per chunk.
            final ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
            while (this.running) {
                ((Buffer) buffer).position(0);
                int bytesOut = usbCameraService.audioRecord.read(buffer, bufferSize);
                if (bytesOut <= 0) {
                    // The sleep keeps the loop from spinning while no data arrives.
                    Thread.sleep(20L);
                    continue;
                }
                USBCameraService.handleAudioData(usbCameraService, buffer, bytesOut);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
