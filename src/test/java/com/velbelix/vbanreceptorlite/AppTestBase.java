/*
 * Drives the whole app under Robolectric for the test classes that extend it, and feeds it real
 * VBAN packets over UDP on loopback. A test calls launch() or launchRecording(), which hand
 * control to Host and then to started(), which keeps the app running until the main screen is
 * bound to the audio service. stream() then repeatedly sends packets built by send() and lets the
 * app run between them, and the shared frame counter keeps rising across those calls. closeApp()
 * shuts the host down after every test.
 */
package com.velbelix.vbanreceptorlite;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;

import com.velbelix.vbanreceptorlite.Services.AudioService;
import com.velbelix.vbanreceptorlite.Services.AudioServiceBinder;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs the app through Host, as the start does, and sends it VBAN packets over UDP on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The port the app listens on by default, and the header rate byte values that the main screen
     * shows as 44100 Hz and 48000 Hz.
     */
    static final int PORT = 6980, RATE_44100 = 16, RATE_48000 = 3;
    /**
     * JUnit makes a new instance for each test, so every test gets its own Host.
     */
    final Host host = new Host();
    MainActivity main;
    /**
     * The VBAN frame counter that stream() bumps once per send, starting at zero in each test;
     * tests can move it by hand to fake gaps or reordering.
     */
    int frame;

    /**
     * Lets a test pass a lambda that sends one round of packets and may throw IOException.
     */
    interface Sender {
        void send() throws IOException;
    }

    /** Engine calls that no getter shows, recorded on their way to the native engine. */
    static class RecordingBinder extends AudioServiceBinder {
        /**
         * The calls in arrival order, each as a short tag with its argument, so tests can compare
         * whole sequences with a list.
         */
        final List<String> calls = new ArrayList<>();

        RecordingBinder(AudioService service) { super(service); }
        @Override public long stopAudioStream() { calls.add("stop"); return super.stopAudioStream(); }
        @Override public long startAudioStream() { calls.add("start"); return super.startAudioStream(); }
        @Override public void setCurrentOutputDev(int deviceId, int flag) { calls.add("device " + deviceId); super.setCurrentOutputDev(deviceId, flag); }
        @Override public int setNChannelOut(int nChannelOut, int flag) { calls.add("channels " + nChannelOut); return super.setNChannelOut(nChannelOut, flag); }
        @Override public long setNetworkQuality(int networkQuality, int flag) { calls.add("quality " + networkQuality); return super.setNetworkQuality(networkQuality, flag); }
        @Override public void midiNext(int id) { calls.add("next " + id); super.midiNext(id); }
        @Override public void midiPrev(int id) { calls.add("previous " + id); super.midiPrev(id); }
    }

    MainActivity launch() throws InterruptedException {
        host.launch();
        return started();
    }

    /** The binder that the app gets instead of the service's own one. */
    RecordingBinder launchRecording() throws InterruptedException {
        host.launch();
        RecordingBinder binder = new RecordingBinder(host.service.get());
        host.bind(binder);
        started();
        return binder;
    }

    /** Runs the app until the splash has handed over and the main screen has its binder. */
    MainActivity started() throws InterruptedException {
        // Polls in 20 ms steps for at most 200 rounds, about 4 s, until the main activity exists
        // and holds audioService; main is reassigned on every check.
        for (int i = 0; i < 200 && ((main = host.activity(MainActivity.class)) == null || main.audioService == null); i++) {
            host.run(20);
        }
        // Runs a further 100 ms so that work posted when binding finishes has run before the test
        // goes on.
        host.run(100);
        return main;
    }

    @After
    public void closeApp() {
        host.close();
    }

    /** Sends packets every 20 ms while the app runs, for this long. */
    void stream(long millis, Sender sender) throws Exception {
        // frame is incremented after each round, so consecutive packets carry consecutive counters
        // even across separate stream() calls.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; frame++) {
            sender.send();
            host.run(20);
        }
    }

    /** One 16-bit PCM packet: header, then interleaved samples. */
    static void send(int port, String name, int rateIndex, int channels, int frame, short... samples) throws IOException {
        // The 28 header bytes are 4 for the magic, 4 for the rate, sample, channel and format
        // bytes, 16 for the name and 4 for the frame counter.
        ByteBuffer packet = ByteBuffer.allocate(28 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        // The sample byte stores frames minus one, so 4 samples on 2 channels give 1, meaning two
        // frames. Arrays.copyOf zero-pads or cuts the name to exactly 16 bytes.
        packet.put("VBAN".getBytes()).put((byte) rateIndex).put((byte) (samples.length / channels - 1))
                .put((byte) (channels - 1)).put((byte) 1).put(Arrays.copyOf(name.getBytes(), 16)).putInt(frame);
        for (short sample : samples) packet.putShort(sample);
        try (DatagramSocket socket = new DatagramSocket()) {
            // Only the bytes written so far, as given by position(), are sent.
            socket.send(new DatagramPacket(packet.array(), packet.position(), InetAddress.getLoopbackAddress(), port));
        }
    }

    /**
     * Returns the resource id that Robolectric recorded when the drawable was inflated, so tests
     * can tell which LED or button image is shown.
     */
    static int res(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }
}
