/*
 * Holds the fields of one ping reply, filled through setters and read through getters with no
 * checks and no derived values. Every string starts empty and both ints start at 0, so an item
 * whose setters were never called gives empty text rather than null.
 */
package com.velbelix.vbanreceptorlite.classes;

public class VBANPingItem {
    /**
     * Any int is stored as it is; no status values are defined here.
     */
    private int _status = 0;
    private int _color_rgb = 0;
    private String _username = "";
    private String _hostname = "";
    private String _ipv4 = "";
    private String _devicename = "";
    private String _application = "";
    private String _langcode = "";
    /**
     * Kept as a String; no numeric conversion happens in this class.
     */
    private String _lastms = "";

    public int getStatus() { return _status; }
    public String getUsername() { return _username; }
    public String getHostname() {return _hostname; }
    public String getIpv4() { return _ipv4; }
    public String getDevicename() { return _devicename; }
    public String getApplication() { return _application; }
    public String getLangcode() { return _langcode; }
    public String getLastms() { return _lastms; }

    public int getColorRgb() {
        return _color_rgb;
    }

    public void setColorRgb(int _color_rgb) {
        this._color_rgb = _color_rgb;
    }

    public void setStatus(int _status) {
        this._status = _status;
    }

    public void setUsername(String _username) {
        this._username = _username;
    }

    public void setHostname(String _hostname) {
        this._hostname = _hostname;
    }

    public void setIpv4(String _ipv4) {
        this._ipv4 = _ipv4;
    }

    public void setDevicename(String _devicename) {
        this._devicename = _devicename;
    }

    public void setApplication(String _application) {
        this._application = _application;
    }

    public void setLangcode(String _langcode) {
        this._langcode = _langcode;
    }

    public void setLastms(String _lastms) {
        this._lastms = _lastms;
    }
}
