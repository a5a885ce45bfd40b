/*
 * Helpers for the AI engine tests. writeWav clamps float samples to [-1, 1], scales them to 16-bit
 * PCM and hands them to TestSupport.writeWav. readWav walks the RIFF chunks back into a Wav that
 * holds the rate, the channel count and interleaved floats. toneThenNoise builds a mono test
 * signal that is the same on every run. Outcome carries one engine callback from a worker thread
 * to the test thread: success or error releases a one-shot latch, and await blocks on that latch.
 */
package com.welnotra.atool.ai;

import com.welnotra.atool.TestSupport;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test helpers for the AI engine tests: WAV files of float samples, waiting for the engines. */
final class AiTestFiles {
    private AiTestFiles() {}

    /**
     * Filled by readWav; frames() needs a nonzero channel count.
     */
    static final class Wav {
        int rate;
        int channels;
        float[] samples; // interleaved

        /**
         * Integer division: 88200 stereo samples give 44100 frames.
         */
        int frames() { return samples.length / channels; }

        /** RMS of one channel over frames [from, to). */
        double rms(int channel, int from, int to) {
            double sum = 0;
            for (int i = from; i < to; i++) sum += samples[i * channels + channel] * samples[i * channels + channel];
            // Math.max(1, …) makes an empty range return 0 instead of NaN.
            return Math.sqrt(sum / Math.max(1, to - from));
        }
    }

    /** A 16-bit WAV of interleaved samples in [-1, 1]. */
    static void writeWav(File file, int rate, int channels, float[] interleaved) throws IOException {
        short[] pcm = new short[interleaved.length];
        // Clamping before scaling turns 1.2 into 32767 and -1 into -32767, never -32768.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) Math.round(Math.max(-1f, Math.min(1f, interleaved[i])) * 32767f);
        TestSupport.writeWav(file, rate, channels, pcm);
    }

    /** Reads a 16-bit PCM WAV. */
    static Wav readWav(File file) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        Wav w = new Wav();
        // Skips the 12-byte RIFF header ("RIFF", size, "WAVE") to reach the first chunk.
        b.position(12);
        while (b.remaining() >= 8) {
            byte[] id = new byte[4];
            b.get(id);
            int size = b.getInt();
            String name = new String(id);
            if (name.equals("fmt ")) {
                // In the fmt chunk the format tag is at offset 0, channels at 2, rate at 4 and
                // bits per sample at 14.
                int start = b.position();
                if (b.getShort() != 1) throw new IOException("not PCM: " + file);
                w.channels = b.getShort();
                w.rate = b.getInt();
                b.position(start + 14);
                if (b.getShort() != 16) throw new IOException("not 16-bit: " + file);
                // Jumps by the declared size, so any extra fmt bytes are passed over.
                b.position(start + size);
            } else if (name.equals("data")) {
                // Taking the minimum with remaining() reads only the bytes the file really has; a
                // trailing odd byte is dropped by the /2.
                int n = Math.min(size, b.remaining()) / 2;
                w.samples = new float[n];
                // Dividing by 32768 maps -32768 to -1.0. A 1.0 written by writeWav comes back as
                // 32767/32768, about 0.99997.
                for (int i = 0; i < n; i++) w.samples[i] = b.getShort() / 32768f;
                return w;
            } else {
                // Chunks are padded to even length, so an odd size skips one extra byte.
                b.position(b.position() + size + (size & 1));
            }
        }
        throw new IOException("no data chunk: " + file);
    }

    /** A tone of the given frequency and amplitude, followed by quiet noise, mono. */
    static float[] toneThenNoise(int rate, double seconds, double freq, double amp, double noise) {
        // The length is truncated: 16000 Hz and 0.5 s give 8000 tone samples, then 8000 noise
        // samples.
        int n = (int) (rate * seconds);
        float[] x = new float[2 * n];
        // The fixed seed 7 makes the noise identical on every run.
        java.util.Random r = new java.util.Random(7);
        for (int i = 0; i < n; i++) x[i] = (float) (amp * Math.sin(2 * Math.PI * freq * i / rate));
        for (int i = n; i < 2 * n; i++) x[i] = (float) (noise * (2 * r.nextDouble() - 1));
        return x;
    }

    /** One-shot result holder for the engines' callbacks on their worker threads. */
    static final class Outcome<T> {
        private final CountDownLatch latch = new CountDownLatch(1);
        volatile T value;
        volatile String error;

        /**
         * A later call still overwrites the field, but the latch releases only once.
         */
        void success(T v) { value = v; latch.countDown(); }
        void error(String e) { error = e; latch.countDown(); }

        T await(int seconds) throws InterruptedException {
            if (!latch.await(seconds, TimeUnit.SECONDS)) throw new AssertionError("timed out");
            // Error is checked before value, so a reported error fails the test even if success
            // was also called.
            if (error != null) throw new AssertionError("engine error: " + error);
            return value;
        }
    }
}
