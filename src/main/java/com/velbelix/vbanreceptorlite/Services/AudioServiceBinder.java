/*
 * Wraps the native receiver library in an Android Binder. Each wrapper method forwards to one
 * native method and returns its result unchanged. Only isLibLoaded catches UnsatisfiedLinkError
 * and turns it into -1, so callers such as AudioService test it for a positive value before any
 * other call. Every other wrapper lets that error reach the caller. The binder also holds the
 * AudioService that created it, which a bound client reaches through getService.
 */
package com.velbelix.vbanreceptorlite.Services;

import android.os.Binder;

import com.velbelix.vbanreceptorlite.classes.VBANStream;

public class AudioServiceBinder extends Binder
{
    /**
     * Set once by the constructor and never reassigned here.
     */
    public AudioService service;

    // Returns -1 when the native library is not linked
    public int isLibLoaded() { try { return CheckLibLoad(); } catch(UnsatisfiedLinkError e) { return -1; }}
    public long init() { return RECEPTOR_Init(); }
    public long end() { return RECEPTOR_End(); }
    /**
     * The flag arguments here and in the other setters pass straight through; their meaning is
     * defined on the native side.
     */
    public long setNuPort(final int port, final int flag) { return RECEPTOR_SetNuPort(port, flag); }
    public void setAudioApi(final int audioApi) {  RECEPTOR_SetAudioApi(audioApi); }
    public void setCurrentOutputDev(final int deviceId, final int flag) { RECEPTOR_SetCurrentOutputDev(deviceId, flag); }
    public void setSamplingRate(final int samplingRate, final int flag) { RECEPTOR_SetSamplingRate(samplingRate, flag); }
    public void setBufferSize(final int bufferSize, final int flag) { RECEPTOR_SetBufferSize(bufferSize, flag); }
    public void setMsDelay(final int msDelay) { RECEPTOR_SetMsDelay(msDelay); }
    public int setNChannelOut(final int nChannelOut,int flag) { return RECEPTOR_SetNChannelOut(nChannelOut, flag); }
    public int[] getErrorInStream(final int idToRead) { return VBAN_GetError_InStream(idToRead); }
    public long setNetworkQuality(final int networkQuality, final int flag){ return RECEPTOR_SetNetworkQuality(networkQuality, flag); }
    /**
     * The session's play callback calls this; the pause and stop callbacks call stopAudioStream.
     */
    public long startAudioStream() { return  RECEPTOR_StartAudioStream(); }
    public long stopAudioStream() { return RECEPTOR_StopAudioStream(); }
    /**
     * AudioService shows a play button for 0 and a pause button for 1; any other value shows
     * neither.
     */
    public int isPlaying() { return RECEPTOR_isPlaying(); }
    public int listeningSocketWorking() { return RECEPTOR_listeningSocketWorking(); }
    /**
     * These two getters supply the artist and title that AudioService writes into the session
     * metadata.
     */
    public String getCurrentStreamIp() { return VBAN_GetCurrentStreamIp(); }
    public String getCurrentStreamName() { return VBAN_GetCurrentStreamName(); }

    public int setParameters(final int index, final float value) { return RECEPTOR_SetParameters(index, value); }
    public float[] getLevel() { return RECEPTOR_GetLevel(); }

    public int getStreamListNumber() { return VBAN_GetStreamList_Number(); }
    public VBANStream[] getListStream() {
        return VB_getListStream();
    }

    public int connectToStream(final String streamIp, final String streamName) {return RECEPTOR_ConnectToStream(streamIp, streamName); }
    public int getCurrentBufferSizeOut() { return RECEPTOR_GetCurrentBufferSizeOut(); }
    public int getCurrentSamplingRateOut() { return RECEPTOR_GetCurrentSamplingRateOut(); }
    /**
     * AudioService calls both of these with idStream 1 from its skip-next and skip-previous
     * callbacks.
     */
    public void midiNext(int idStream) { RECEPTOR_Midi_NEXT(idStream);  }
    public void midiPrev(int idStream) { RECEPTOR_Midi_PREV(idStream); }
    public int checkStreamSpec(final int streamSamplingRate, final int streamNbChannel, final int streamFormatBit) { return RECEPTOR_CheckStreamSpec(streamSamplingRate, streamNbChannel, streamFormatBit); }

    public AudioServiceBinder(AudioService service) {
        super();
        this.service = service;
    }

    public AudioService getService() { return service; }

    public final native int CheckLibLoad(); // may cause unsatisfiedLink, try catch is useful
    /**
     * Each declared native method needs an implementation from a loaded library; until one is
     * linked, each call throws UnsatisfiedLinkError.
     */
    public final native long RECEPTOR_Init();
    public final native long RECEPTOR_End();
    public final native int RECEPTOR_isPlaying();
    public final native int RECEPTOR_listeningSocketWorking();
    public final native String VBAN_GetCurrentStreamIp();
    public final native String VBAN_GetCurrentStreamName();
    public final native long RECEPTOR_SetNuPort(final int port, final int flag);
    public final native void RECEPTOR_SetAudioApi(final int audioApi);
    public final native void RECEPTOR_SetCurrentOutputDev(final int deviceId, final int flag);
    public final native void RECEPTOR_SetSamplingRate(final int samplingRate, final int flag);
    public final native void RECEPTOR_SetBufferSize(final int bufferSize, final int flag);
    public final native void RECEPTOR_SetMsDelay(final int msDelay);
    public final native int RECEPTOR_SetNChannelOut(final int nChannelOut, final int flag);
    public final native int[] VBAN_GetError_InStream(int idToRead);

    public final native long RECEPTOR_SetNetworkQuality(final int networkQuality, final int flag);
    public final native long RECEPTOR_StopAudioStream();
    public final native long RECEPTOR_StartAudioStream();
    public final native int RECEPTOR_SetParameters(final int index, final float value);
    public final native float[] RECEPTOR_GetLevel();
    public final native int VBAN_GetStreamList_Number();
    public final native int RECEPTOR_GetCurrentSamplingRateOut();
    public final native int RECEPTOR_GetCurrentBufferSizeOut();
    public final native void RECEPTOR_Midi_PREV(int idStream);
    public final native void RECEPTOR_Midi_NEXT(int idStream);
    public final native int RECEPTOR_CheckStreamSpec(final int streamSamplingRate, final int streamNbChannel, final int streamFormatBit);
    public final native VBANStream[] VB_getListStream();
    public final native int RECEPTOR_ConnectToStream(final String streamIp, String streamName);
}
