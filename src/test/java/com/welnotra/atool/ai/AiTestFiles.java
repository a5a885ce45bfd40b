package com.welnotra.atool.ai;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test helpers for the AI engine tests: test models from the class path, WAV files, waiting. */
final class AiTestFiles {
    private AiTestFiles() {}

    /** Copies models/&lt;rel&gt; (src/test/resources, made by make_models.py) to dest. */
    static File installModel(String rel, File dest) throws IOException {
        dest.getParentFile().mkdirs();
        try (InputStream in = AiTestFiles.class.getClassLoader().getResourceAsStream("models/" + rel)) {
            if (in == null) throw new IOException("missing test model " + rel);
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return dest;
    }

    static final class Wav {
        int rate;
        int channels;
        float[] samples; // interleaved

        int frames() { return samples.length / channels; }

        /** RMS of one channel over frames [from, to). */
        double rms(int channel, int from, int to) {
            double sum = 0;
            for (int i = from; i < to; i++) sum += samples[i * channels + channel] * samples[i * channels + channel];
            return Math.sqrt(sum / Math.max(1, to - from));
        }
    }

    static void writeWav(File file, int rate, int channels, float[] interleaved) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(44 + interleaved.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + interleaved.length * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        b.putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        b.put("data".getBytes()).putInt(interleaved.length * 2);
        for (float s : interleaved) b.putShort((short) Math.round(Math.max(-1f, Math.min(1f, s)) * 32767f));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), b.array());
    }

    /** Reads a 16-bit PCM WAV. */
    static Wav readWav(File file) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        Wav w = new Wav();
        b.position(12);
        while (b.remaining() >= 8) {
            byte[] id = new byte[4];
            b.get(id);
            int size = b.getInt();
            String name = new String(id);
            if (name.equals("fmt ")) {
                int start = b.position();
                if (b.getShort() != 1) throw new IOException("not PCM: " + file);
                w.channels = b.getShort();
                w.rate = b.getInt();
                b.position(start + 14);
                if (b.getShort() != 16) throw new IOException("not 16-bit: " + file);
                b.position(start + size);
            } else if (name.equals("data")) {
                int n = Math.min(size, b.remaining()) / 2;
                w.samples = new float[n];
                for (int i = 0; i < n; i++) w.samples[i] = b.getShort() / 32768f;
                return w;
            } else {
                b.position(b.position() + size + (size & 1));
            }
        }
        throw new IOException("no data chunk: " + file);
    }

    /** A tone of the given frequency and amplitude, followed by quiet noise, mono. */
    static float[] toneThenNoise(int rate, double seconds, double freq, double amp, double noise) {
        int n = (int) (rate * seconds);
        float[] x = new float[2 * n];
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

        void success(T v) { value = v; latch.countDown(); }
        void error(String e) { error = e; latch.countDown(); }

        T await(int seconds) throws InterruptedException {
            if (!latch.await(seconds, TimeUnit.SECONDS)) throw new AssertionError("timed out");
            if (error != null) throw new AssertionError("engine error: " + error);
            return value;
        }
    }
}
