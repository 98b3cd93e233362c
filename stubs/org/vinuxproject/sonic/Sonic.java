/*
 * Stand-in for the Sonic speech library, written here from its callers under the short names they
 * use. 16-bit little-endian samples go in and come out with speed, pitch and rate applied, by a
 * plain algorithm of its own: linear resampling by pitch times rate, then a Hann-windowed
 * overlap-add that sets the tempo to speed over pitch.
 */
package org.vinuxproject.sonic;

import java.util.Arrays;

public class Sonic {
    private final int channels;
    /** Synthesis hop, 10 ms of frames; each window spans two hops. */
    private final int hop;
    /** Periodic Hann window: copies one hop apart sum to 1. */
    private final float[] window;
    private final float[] overlap;
    private float speed = 1, pitch = 1, rate = 1;

    private float[] input = new float[0];
    private int inputFrames;
    /** Position in input of the next resampled frame. */
    private double inputPos;
    private float[] stretch = new float[0];
    private int stretchFrames;
    /** Start in stretch of the next analysis window. */
    private double stretchPos;
    private short[] output = new short[0];
    private int outputFrames;

    public Sonic(int sampleRate, int channels) {
        this.channels = channels;
        hop = Math.max(1, sampleRate / 100);
        window = new float[2 * hop];
        for (int i = 0; i < window.length; i++) {
            window[i] = (float) (0.5 - 0.5 * Math.cos(Math.PI * i / hop));
        }
        overlap = new float[2 * hop * channels];
    }

    /** Speed: the duration is divided by it and the pitch kept. */
    public void b(float speed) {
        this.speed = speed;
    }

    /** Pitch: frequencies are multiplied by it and the duration kept. */
    public void a(float pitch) {
        this.pitch = pitch;
    }

    /** Rate: plain resampling, which changes duration and pitch together. */
    public void c(float rate) {
        this.rate = rate;
    }

    /** Takes byteCount bytes of 16-bit little-endian samples. */
    public void a(byte[] in, int byteCount) {
        int frames = byteCount / (2 * channels);
        input = room(input, (inputFrames + frames) * channels);
        for (int i = 0; i < frames * channels; i++) {
            input[inputFrames * channels + i] = (short) ((in[2 * i] & 0xff) | (in[2 * i + 1] << 8));
        }
        inputFrames += frames;
        resample();
        overlapAdd();
    }

    /** The number of processed samples ready to be read. */
    public int b() {
        return outputFrames;
    }

    /** Moves up to maxBytes bytes of whole samples into out and returns how many bytes it moved. */
    public int b(byte[] out, int maxBytes) {
        int frames = Math.min(outputFrames, maxBytes / (2 * channels));
        int count = frames * channels;
        for (int i = 0; i < count; i++) {
            out[2 * i] = (byte) output[i];
            out[2 * i + 1] = (byte) (output[i] >> 8);
        }
        System.arraycopy(output, count, output, 0, (outputFrames - frames) * channels);
        outputFrames -= frames;
        return count * 2;
    }

    private void resample() {
        double step = pitch * rate;
        while (inputPos + 1 < inputFrames) {
            int i = (int) inputPos;
            float frac = (float) (inputPos - i);
            stretch = room(stretch, (stretchFrames + 1) * channels);
            for (int c = 0; c < channels; c++) {
                stretch[stretchFrames * channels + c] = input[i * channels + c] * (1 - frac)
                        + input[(i + 1) * channels + c] * frac;
            }
            stretchFrames++;
            inputPos += step;
        }
        int used = Math.min((int) inputPos, inputFrames);
        System.arraycopy(input, used * channels, input, 0, (inputFrames - used) * channels);
        inputFrames -= used;
        inputPos -= used;
    }

    private void overlapAdd() {
        // Windows are read one analysis step apart and written one hop apart, so the tempo
        // changes by speed / pitch while the resampled pitch stays.
        double step = hop * speed / pitch;
        int span = 2 * hop * channels;
        while ((int) stretchPos + 2 * hop <= stretchFrames) {
            int start = (int) stretchPos * channels;
            for (int j = 0; j < span; j++) {
                overlap[j] += stretch[start + j] * window[j / channels];
            }
            output = room(output, (outputFrames + hop) * channels);
            for (int j = 0; j < hop * channels; j++) {
                output[outputFrames * channels + j] = (short) Math.max(-32768, Math.min(32767, Math.round(overlap[j])));
            }
            outputFrames += hop;
            System.arraycopy(overlap, hop * channels, overlap, 0, hop * channels);
            Arrays.fill(overlap, hop * channels, span, 0);
            stretchPos += step;
        }
        int used = Math.min((int) stretchPos, stretchFrames);
        System.arraycopy(stretch, used * channels, stretch, 0, (stretchFrames - used) * channels);
        stretchFrames -= used;
        stretchPos -= used;
    }

    private static float[] room(float[] buffer, int size) {
        return buffer.length >= size ? buffer : Arrays.copyOf(buffer, Math.max(size, 2 * buffer.length));
    }

    private static short[] room(short[] buffer, int size) {
        return buffer.length >= size ? buffer : Arrays.copyOf(buffer, Math.max(size, 2 * buffer.length));
    }
}
