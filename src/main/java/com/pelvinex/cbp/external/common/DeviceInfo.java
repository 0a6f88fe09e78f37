/*
 * Describes the device and its operating system. Every value is set once in the constructor and
 * read through getters, and since there are no setters, a changed field means building a new
 * instance.
 */
package com.pelvinex.cbp.external.common;

public class DeviceInfo {

    private String osType;
    private String osVersion;
    private String osBuildID;
    private String deviceType;
    private String deviceIDType;
    private String deviceBrand;
    private String deviceModel;
    private String deviceName;
    private String hostDeviceID;
    private String phoneNumber;

    /**
     * All ten parameters are Strings, so the compiler cannot catch swapped arguments. Callers must
     * pass them in the declared order, from osType through phoneNumber. Nothing here is checked,
     * so any of them may be null.
     */
    public DeviceInfo(String osType, String osVersion, String osBuildID, String deviceType, String deviceIDType,
                      String deviceBrand, String deviceModel, String deviceName, String hostDeviceID,
                      String phoneNumber) {
        this.osType = osType;
        this.osVersion = osVersion;
        this.osBuildID = osBuildID;
        this.deviceType = deviceType;
        this.deviceIDType = deviceIDType;
        this.deviceBrand = deviceBrand;
        this.deviceModel = deviceModel;
        this.deviceName = deviceName;
        this.hostDeviceID = hostDeviceID;
        this.phoneNumber = phoneNumber;
    }

    public String getOsType() {
        return osType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getOsBuildID() {
        return osBuildID;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceIDType() {
        return deviceIDType;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getHostDeviceID() {
        return hostDeviceID;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
