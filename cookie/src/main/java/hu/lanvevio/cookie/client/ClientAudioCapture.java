/*
 * Records microphone audio from the default OpenAL capture device as 16 kHz mono 16-bit samples
 * into one static in-memory buffer. start opens the device and begins capture. pump must then be
 * called repeatedly to move the samples the device has gathered into the buffer. stop pumps once
 * more, closes the device and returns the collected PCM bytes; a non-zero device handle is the
 * sole recording flag.
 */
package hu.lanvevio.cookie.client;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;

public final class ClientAudioCapture {
    private static final int SAMPLE_RATE = 16_000;
    /**
     * At 16,000 two-byte samples per second, 19,200,000 bytes is 600 seconds of audio, after which
     * pump appends nothing more.
     */
    private static final int MAX_BYTES = 19_200_000;
    private static long device;
    private static ByteArrayOutputStream pcm;

    private ClientAudioCapture() {
    }

    public static boolean isRecording() {
        return device != 0L;
    }

    public static boolean start() {
        if (isRecording()) {
            return true;
        }
        // The last argument sizes the device's own buffer at 16,000 samples, one second of audio
        // held between pump calls.
        device = ALC11.alcCaptureOpenDevice((ByteBuffer) null, SAMPLE_RATE, AL10.AL_FORMAT_MONO16, SAMPLE_RATE);
        if (device == 0L) {
            return false;
        }
        pcm = new ByteArrayOutputStream(MAX_BYTES);
        ALC11.alcCaptureStart(device);
        return true;
    }

    public static byte[] stop() {
        if (!isRecording()) {
            return new byte[0];
        }
        pump();
        ALC11.alcCaptureStop(device);
        ALC11.alcCaptureCloseDevice(device);
        device = 0L;
        byte[] result = pcm == null ? new byte[0] : pcm.toByteArray();
        pcm = null;
        return result;
    }

    public static void pump() {
        if (!isRecording() || pcm == null || pcm.size() >= MAX_BYTES) {
            return;
        }
        int samples = ALC10.alcGetInteger(device, ALC11.ALC_CAPTURE_SAMPLES);
        if (samples <= 0) {
            return;
        }
        // Halving the remaining byte room limits the read to whole samples that still fit, e.g. 10
        // bytes left allows 5 samples.
        int maxSamples = Math.min(samples, (MAX_BYTES - pcm.size()) / 2);
        if (maxSamples <= 0) {
            return;
        }
        ShortBuffer buffer = BufferUtils.createShortBuffer(maxSamples);
        ALC11.alcCaptureSamples(device, buffer, maxSamples);
        for (int i = 0; i < maxSamples; i++) {
            short sample = buffer.get(i);
            // Each sample is written low byte first, the little-endian order the playback format
            // expects.
            pcm.write(sample & 255);
            pcm.write((sample >> 8) & 255);
        }
    }
}
