/*
 * Checks VBANStream on its own: its JSON round trip, parsing that stops at the first bad field,
 * equality by name and address, and updateStreamInfo() copying only the format fields. The
 * stream() helper fills every field through the setters so the tests can compare copies one field
 * at a time.
 */
package com.velbelix.vbanreceptorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.velbelix.vbanreceptorlite.classes.VBANStream;

import org.json.JSONObject;
import org.junit.Test;

public class VBANStreamTest {

    private static VBANStream stream(String name, String ip, int rate, int channels, int bits, String format) {
        VBANStream stream = new VBANStream();
        stream.setStreamName(name);
        stream.setStreamIp(ip);
        stream.setStreamSamplingRate(rate);
        stream.setStreamNbChannel(channels);
        stream.setStreamFormatBit(bits);
        stream.setStringFormat(format);
        return stream;
    }

    @Test
    public void jsonRoundTripKeepsEveryField() throws Exception {
        VBANStream stream = stream("Stream1", "127.0.0.1", 44100, 2, 16, "PCM 16 bits");
        stream.setIndex(3);
        // Serialises to a JSON string and parses it back, so every field must survive both
        // directions.
        VBANStream copy = new VBANStream(new JSONObject(stream.getJsonString()));
        assertEquals(3, copy.getIndex());
        assertEquals("Stream1", copy.getStreamName());
        assertEquals("127.0.0.1", copy.getStreamIp());
        assertEquals(44100, copy.getStreamSamplingRate());
        assertEquals(2, copy.getStreamNbChannel());
        assertEquals(16, copy.getStreamFormatBit());
        assertEquals("PCM 16 bits", copy.getStringFormat());
    }

    @Test
    public void jsonParsingStopsAtABadField() throws Exception {
        // samplingRate holds text where a number is expected. Fields parsed before it are kept,
        // the channel count after it stays 0 and the format string stays null.
        VBANStream copy = new VBANStream(new JSONObject(
                "{\"index\":1,\"streamName\":\"A\",\"streamIp\":\"B\",\"samplingRate\":\"fast\",\"streamNbChannel\":2}"));
        assertEquals("B", copy.getStreamIp());
        assertEquals(0, copy.getStreamNbChannel());
        assertNull(copy.getStringFormat());
    }

    @Test
    public void equalityGoesByNameAndIpOnly() {
        VBANStream stream = stream("Stream1", "127.0.0.1", 44100, 2, 16, "PCM 16 bits");
        // Two streams with the same name and address are equal even when rate, channels, bits and
        // format all differ.
        assertEquals(stream, stream("Stream1", "127.0.0.1", 48000, 8, 24, "PCM 24 bits"));
        assertNotEquals(stream, stream("Stream2", "127.0.0.1", 44100, 2, 16, "PCM 16 bits"));
        assertNotEquals(stream, stream("Stream1", "127.0.0.2", 44100, 2, 16, "PCM 16 bits"));
        // Two streams with no fields set are equal to each other.
        assertEquals(new VBANStream(), new VBANStream());
    }

    @Test
    public void updateStreamInfoCopiesTheFormatOnly() {
        VBANStream stream = stream("Stream1", "127.0.0.1", 44100, 2, 16, "PCM 16 bits");
        VBANStream other = stream("Stream2", "127.0.0.2", 48000, 8, 24, "PCM 24 bits");
        other.setIndex(5);
        // Only rate, channels, bits and format are copied; the name, address and index of the
        // receiving stream stay as they were.
        stream.updateStreamInfo(other);
        assertEquals("Stream1", stream.getStreamName());
        assertEquals("127.0.0.1", stream.getStreamIp());
        assertEquals(0, stream.getIndex());
        assertEquals(48000, stream.getStreamSamplingRate());
        assertEquals(8, stream.getStreamNbChannel());
        assertEquals(24, stream.getStreamFormatBit());
        assertEquals("PCM 24 bits", stream.getStringFormat());
    }
}
