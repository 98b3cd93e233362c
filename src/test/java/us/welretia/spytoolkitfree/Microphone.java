package us.welretia.spytoolkitfree;

import android.media.AudioRecord;
import android.os.Looper;

import java.util.concurrent.Semaphore;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The host's microphone: a 440 Hz tone, 8000 high unless a test sets it. The recording thread
 * gets one buffer a read, only as the test lets it, so the test decides how much is recorded; a
 * read on the main thread or from a stopped recorder does not wait, and a stopped recorder reads
 * nothing.
 */
final class Microphone {
    private final Semaphore reads = new Semaphore(0);
    private volatile Thread reader;
    private long sample;
    volatile double amplitude = 8000;

    static Microphone install() {
        Microphone microphone = new Microphone();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return microphone.read(record, data, offset, size);
            }
        });
        return microphone;
    }

    private int read(AudioRecord record, byte[] data, int offset, int size) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            reader = Thread.currentThread();
            try {
                reads.acquire();
            } catch (InterruptedException e) {
                return 0;
            }
        }
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            return 0;
        }
        synchronized (this) {
            for (int i = 0; i + 1 < size; i += 2) {
                short value = (short) (amplitude * Math.sin(2 * Math.PI * 440 * sample++ / record.getSampleRate()));
                data[offset + i] = (byte) value;
                data[offset + i + 1] = (byte) (value >> 8);
            }
        }
        return size;
    }

    /** Lets the recording thread read this many buffers and waits until it has used them. */
    void feed(int buffers) throws InterruptedException {
        reads.release(buffers);
        waitForReader();
    }

    /** Lets the recording thread read until it ends. */
    void finish() throws InterruptedException {
        while (reader != null && reader.isAlive()) {
            reads.release();
            waitForReader();
        }
        reader = null;
    }

    private void waitForReader() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while ((reads.availablePermits() > 0 || !reads.hasQueuedThreads())
                && (reader == null || reader.isAlive()) && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
    }
}
