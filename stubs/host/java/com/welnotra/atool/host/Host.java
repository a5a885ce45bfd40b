package com.welnotra.atool.host;

import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Shared set-up of the Robolectric host (not part of the app): starts the stand-ins that the start
 * and the tests share. setUp() is idempotent; call it before the code under test runs.
 */
public final class Host {

    private Host() {
    }

    public static synchronized void setUp() {
        // Server stand-in for every remote host the app calls; points the JVM's HTTP proxy at it.
        NetworkStandIn.start();
        // Media provider stand-in, once per test application (Robolectric drops providers after each
        // test); it takes the place of Robolectric's FakeMediaProvider, which refuses the app's _data
        // paths and reads nothing from the files.
        if (!(ShadowContentResolver.getProvider(MediaStore.Files.getContentUri("external")) instanceof MediaStoreStandIn)) {
            Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        }
        // Microphone stand-in: AudioRecord hears the WAV named by MicrophoneStandIn.hear (Robolectric
        // resets the source after each test).
        MicrophoneStandIn.install();
        // The other host stand-ins (storage, media scanner, MediaPlayer, MediaMetadataRetriever,
        // TextToSpeech) are shadows named in src/test/resources/robolectric.properties, in force for
        // every test.
    }
}
