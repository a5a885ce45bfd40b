package com.welnotra.atool.host;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * STAND-IN for the device's microphone: Robolectric's AudioRecord reads silence unless given a source.
 * {@link Host#setUp()} installs this one. Every AudioRecord made afterwards hears the WAV file named by
 * {@link #hear(File)} (silence when none), decoded by ffmpeg to the record's sample rate and channel
 * count as 16-bit PCM, from its start and at real time like a live microphone: a blocking read waits
 * until its samples would have been recorded, a non-blocking one returns what has been. After the end
 * of the file it hears silence.
 */
public final class MicrophoneStandIn {

    private static volatile File heard;
    private static final Map<AudioRecord, Source> sources = Collections.synchronizedMap(new WeakHashMap<>());

    private MicrophoneStandIn() {
    }

    /** What the microphone hears from the next AudioRecord on; null for silence. */
    public static void hear(File wav) {
        heard = wav;
    }

    /** Robolectric resets the source after each test, so the host set-up installs it every time. */
    static void install() {
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, Source::new));
    }

    private static short[] decode(File wav, int rate, int channels) {
        if (wav == null) return new short[0];
        try {
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", wav.getAbsolutePath(),
                    "-f", "s16le", "-acodec", "pcm_s16le", "-ar", String.valueOf(rate),
                    "-ac", String.valueOf(channels), "-")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            }
            if (p.waitFor() != 0) throw new IllegalStateException("ffmpeg cannot read " + wav);
            short[] samples = new short[out.size() / 2];
            ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            return samples;
        } catch (Exception e) {
            throw new IllegalStateException("microphone stand-in: " + e.getMessage(), e);
        }
    }

    /** One recording: the decoded file, the samples handed out so far and when the first was read. */
    private static final class Source implements ShadowAudioRecord.AudioRecordSource {
        private final short[] data;
        private final double samplesPerNano;
        private long served;
        private long startNanos = -1;

        Source(AudioRecord record) {
            data = decode(heard, record.getSampleRate(), record.getChannelCount());
            samplesPerNano = record.getSampleRate() * (double) record.getChannelCount() / 1e9;
        }

        /** Waits for (or, not blocking, cuts to) the samples recorded by now; returns how many to serve. */
        private synchronized int take(int wanted, boolean blocking) {
            long now = System.nanoTime();
            if (startNanos < 0) startNanos = now;
            long recorded = (long) ((now - startNanos) * samplesPerNano);
            if (!blocking) return (int) Math.max(0, Math.min(wanted, recorded - served));
            long waitNanos = (long) ((served + wanted) / samplesPerNano) - (now - startNanos);
            if (waitNanos > 0) {
                try {
                    Thread.sleep(waitNanos / 1_000_000, (int) (waitNanos % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return wanted;
        }

        private synchronized void fill(short[] out, int offset, int count) {
            for (int i = 0; i < count; i++) {
                out[offset + i] = served < data.length ? data[(int) served] : 0;
                served++;
            }
        }

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            int n = take(sizeInShorts, isBlocking);
            fill(audioData, offsetInShorts, n);
            return n;
        }

        @Override
        public int readInFloatArray(float[] audioData, int offsetInFloats, int sizeInFloats, boolean isBlocking) {
            short[] s = new short[take(sizeInFloats, isBlocking)];
            fill(s, 0, s.length);
            for (int i = 0; i < s.length; i++) audioData[offsetInFloats + i] = s[i] / 32768f;
            return s.length;
        }

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            short[] s = new short[take(sizeInBytes / 2, isBlocking)];
            fill(s, 0, s.length);
            ByteBuffer.wrap(audioData, offsetInBytes, s.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(s);
            return s.length * 2;
        }
    }
}
