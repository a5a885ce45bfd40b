package com.welnotra.atool.host;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * STAND-IN for the device's text-to-speech engine, which Robolectric lacks (its TextToSpeech writes the
 * text itself into the file that synthesizeToFile names). Debian's espeak-ng is the engine here: after
 * binding, as on a device, the engine reports onInit (SUCCESS when espeak-ng runs); a language is
 * available when espeak-ng has a voice for it (its mbrola voices need data not installed, so they do
 * not count); synthesizeToFile speaks the text on the engine's own thread into that file as a WAV, with
 * the rate and pitch set on the TextToSpeech, and reports onStart, then onDone or onError. speak() keeps
 * Robolectric's behaviour (there is no sound device). Registered for all tests in robolectric.properties.
 */
@Implements(TextToSpeech.class)
public class TextToSpeechStandIn extends ShadowTextToSpeech {

    @RealObject
    private TextToSpeech realTts;

    @Implementation
    @Override
    protected int initTts() {
        // Read from the TextToSpeech itself: its constructor sets it before it binds the engine.
        TextToSpeech.OnInitListener listener = ReflectionHelpers.getField(realTts, "mInitListener");
        if (listener != null) {
            int status = voiceFor(Locale.getDefault()) != null || voiceFor(Locale.US) != null
                    ? TextToSpeech.SUCCESS : TextToSpeech.ERROR;
            new Handler(Looper.getMainLooper()).post(() -> listener.onInit(status));
        }
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    @Override
    protected int isLanguageAvailable(Locale locale) {
        String voice = locale == null ? null : voiceFor(locale);
        if (voice == null) return TextToSpeech.LANG_NOT_SUPPORTED;
        // Only LANG_COUNTRY_AVAILABLE, LANG_AVAILABLE or LANG_NOT_SUPPORTED come back here.
        // Android's engines can also report a variant match or missing voice data.
        return voice.equals(locale.toLanguageTag().toLowerCase(Locale.ROOT))
                ? TextToSpeech.LANG_COUNTRY_AVAILABLE : TextToSpeech.LANG_AVAILABLE;
    }

    /** The language last set, as the engine reports it. */
    @Implementation
    protected Locale getLanguage() {
        // Gives back the locale last passed to setLanguage without asking the engine, whereas
        // Android's TextToSpeech asks the bound engine.
        return getCurrentLanguage();
    }

    @Implementation
    @Override
    protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) {
        if (isShutdown()) return TextToSpeech.ERROR;
        Locale language = getCurrentLanguage() != null ? getCurrentLanguage() : Locale.getDefault();
        String voice = voiceFor(language);
        Bundle settings = ReflectionHelpers.getField(realTts, "mParams");
        int rate = settings.getInt("rate", 100);
        int pitch = settings.getInt("pitch", 100);
        Thread engine = new Thread(() -> {
            UtteranceProgressListener listener = getUtteranceProgressListener();
            if (listener != null) listener.onStart(utteranceId);
            boolean ok = voice != null && espeak(voice, rate, pitch, text.toString(), file);
            if (listener != null) {
                if (ok) listener.onDone(utteranceId);
                else listener.onError(utteranceId, TextToSpeech.ERROR_SYNTHESIS);
            }
        }, "TextToSpeechStandIn");
        engine.setDaemon(true);
        engine.start();
        return TextToSpeech.SUCCESS;
    }

    /** Speaks the text into a WAV; rate and pitch are percentages of normal (espeak-ng: 175 wpm, pitch 50). */
    private static boolean espeak(String voice, int rate, int pitch, String text, File wav) {
        try {
            Process p = new ProcessBuilder("espeak-ng", "-b", "1", "-v", voice,
                    "-s", String.valueOf(Math.max(80, 175 * rate / 100)),
                    "-p", String.valueOf(Math.min(99, 50 * pitch / 100)),
                    "-w", wav.getAbsolutePath(), "--stdin")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            try (OutputStream in = p.getOutputStream()) {
                in.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return p.waitFor() == 0 && wav.length() > 44;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * espeak-ng's voice for a locale, named by its language: the voice of the same language and
     * country comes first, then the first voice of the language; null when there is none.
     */
    private static String voiceFor(Locale locale) {
        String tag = locale.toLanguageTag().toLowerCase(Locale.ROOT);
        String first = null;
        try {
            Process p = new ProcessBuilder("espeak-ng", "--voices=" + locale.getLanguage()).start();
            try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                out.readLine(); // header
                for (String line; (line = out.readLine()) != null; ) {
                    // Pty Language Age/Gender VoiceName File Other-languages
                    String[] cols = line.trim().split("\\s+");
                    if (cols.length < 5 || cols[4].startsWith("mb/")) continue;
                    if (cols[1].equals(tag)) return cols[1];
                    if (first == null) first = cols[1];
                }
            }
            p.waitFor();
        } catch (Exception e) {
            return null;
        }
        return first;
    }
}
