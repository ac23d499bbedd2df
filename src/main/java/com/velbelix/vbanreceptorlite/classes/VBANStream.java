/*
 * Describes one stream by its name, IP, sampling rate, channel count, bit format, format label and
 * index, and converts to and from JSON. Its identity is the name and IP alone: equals and hashCode
 * use only those two fields. updateStreamInfo refreshes the format fields of an existing entry
 * without changing that identity. The no-arg constructor yields a placeholder labelled "Select
 * stream".
 */
package com.velbelix.vbanreceptorlite.classes;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

public class VBANStream {

    private String _streamName;
    private String _streamIp;
    private int _streamSamplingRate;
    private int _streamNbChannel;
    private int _streamFormatBit;
    private String _stringStreamFormat;
    private int _index;

    /**
     * Both the name and the IP read "Select stream" and the format numbers are zero. _index keeps
     * Java's default of 0, and any two such placeholders are equal.
     */
    public VBANStream() {
        _streamName = "Select stream";
        _streamIp = "Select stream";
        _streamSamplingRate = 0;
        _streamNbChannel = 0;
        _streamFormatBit = 0;
        _stringStreamFormat = "";
    }

    public int getIndex() { return _index; }
    public int getStreamFormatBit() { return _streamFormatBit; }
    public String getStreamIp() { return _streamIp; }
    public String getStreamName() { return _streamName; }
    public int getStreamNbChannel() { return _streamNbChannel; }
    public int getStreamSamplingRate() { return _streamSamplingRate; }
    public String getStringFormat() { return _stringStreamFormat; }

    public void setIndex(int index) { _index = index; }
    public void setStreamFormatBit(int vbanStreamFormatBit) { this._streamFormatBit = vbanStreamFormatBit; }
    public void setStreamIp(String vbanStreamIp) { this._streamIp = vbanStreamIp; }
    public void setStreamName(String vbanStreamName) { this._streamName = vbanStreamName; }
    public void setStreamNbChannel(int vbanStreamNbChannel) { this._streamNbChannel = vbanStreamNbChannel; }
    public void setStreamSamplingRate(int vbanStreamSamplingRate) { this._streamSamplingRate = vbanStreamSamplingRate; }
    public void setStringFormat(String vbanStringFormat) { this._stringStreamFormat = vbanStringFormat; }

    /**
     * Copies only the four format fields and leaves the name, IP and index alone, so equals and
     * hashCode give the same result before and after the call.
     */
    public void updateStreamInfo(VBANStream otherStream) {
        this._streamSamplingRate = otherStream._streamSamplingRate;
        this._streamNbChannel = otherStream._streamNbChannel;
        this._streamFormatBit = otherStream._streamFormatBit;
        this._stringStreamFormat = otherStream._stringStreamFormat;
    }

    /**
     * Each numeric value is read as a string and then parsed. Any failure, such as a missing key
     * or text that is not a number, is caught and printed. Fields are assigned in order, so those
     * before the failing key keep their values and the rest keep Java defaults, null for strings
     * and 0 for ints. For example, if "samplingRate" is absent, the index, name and IP are set,
     * while samplingRate and the three fields after it stay 0 or null.
     */
    public VBANStream(JSONObject stream) {
        try {
            _index = Integer.parseInt(stream.getString("index"));
            _streamName = stream.getString("streamName");
            _streamIp = stream.getString("streamIp");
            _streamSamplingRate = Integer.parseInt(stream.getString("samplingRate"));
            _streamNbChannel = Integer.parseInt(stream.getString("streamNbChannel"));
            _streamFormatBit = Integer.parseInt(stream.getString("streamFormatBit"));
            _stringStreamFormat = stream.getString("stringFormat");
        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Writes the numeric fields as JSON numbers, while the JSON constructor reads them back with
     * getString and parseInt. If a put throws, the keys written up to that point are still
     * returned.
     */
    public String getJsonString(){

        JSONObject streamJson = new JSONObject();
        try {
            streamJson.put("index", _index);
            streamJson.put("streamName", _streamName);
            streamJson.put("streamIp", _streamIp);
            streamJson.put("samplingRate", _streamSamplingRate);
            streamJson.put("streamNbChannel", _streamNbChannel);
            streamJson.put("streamFormatBit",_streamFormatBit);
            streamJson.put("stringFormat", _stringStreamFormat);

            return streamJson.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return streamJson.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass() )
            return false;

        VBANStream test = (VBANStream) obj;

        // Only the name and IP are compared; the sampling rate, channels, format and index are
        // ignored. So an instance at 48000 Hz and one at 44100 Hz with the same name and IP are
        // equal.
        if (!_streamName.equals(test.getStreamName()) ||
                !_streamIp.equals(test.getStreamIp()))
            return false;
        return true;
    }

    /**
     * Hashes the name and IP that equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hash(_streamName, _streamIp);
    }
}
