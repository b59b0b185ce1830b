// Stands in for the sound card's speaker: a SourceDataLine that appends the PCM written to it to the
// file named by the system property standin.speaker.pcm (if set) and keeps it for tests. Writes do
// not wait for playback, since nothing plays.
package standin.sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

public final class SpeakerLine implements SourceDataLine {
    public static final String FILE_PROPERTY = "standin.speaker.pcm";
    // Every line writes here, in the order the writes arrive.
    private static final ByteArrayOutputStream WRITTEN = new ByteArrayOutputStream();
    private AudioFormat format;
    private int bufferSize;
    private volatile boolean open;
    private volatile boolean running;

    /** All bytes written to any line since the start or the last clear. */
    public static synchronized byte[] written() {
        return WRITTEN.toByteArray();
    }

    public static synchronized void clear() {
        WRITTEN.reset();
    }

    private static synchronized void keep(byte[] bytes, int offset, int length) {
        WRITTEN.write(bytes, offset, length);
        String file = System.getProperty(FILE_PROPERTY);
        if (file != null) {
            try {
                Files.write(Path.of(file), Arrays.copyOfRange(bytes, offset, offset + length),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public void open(AudioFormat format, int bufferSize) {
        this.format = format;
        this.bufferSize = bufferSize;
        open = true;
    }

    @Override
    public void open(AudioFormat format) {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open() {
        open = true;
    }

    @Override
    public int write(byte[] bytes, int offset, int length) {
        keep(bytes, offset, length);
        return length;
    }

    @Override
    public void drain() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isActive() {
        return running;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    /** The whole buffer is always free, as written bytes leave at once. */
    @Override
    public int available() {
        return bufferSize;
    }

    @Override
    public int getFramePosition() {
        return 0;
    }

    @Override
    public long getLongFramePosition() {
        return 0L;
    }

    @Override
    public long getMicrosecondPosition() {
        return 0L;
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line.Info getLineInfo() {
        return SpeakerMixer.SOURCE;
    }

    @Override
    public void close() {
        open = false;
        running = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("No controls");
    }

    @Override
    public void addLineListener(LineListener listener) {
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }
}
