/*
 * A plain data holder for one SMS device, passed between screens as a Serializable extra.
 */
package model;

import java.io.Serializable;

/**
 * One SMS device: kept in DeviceStore by SMSDeviceList and SMSDeviceAdd, and built by Setting from
 * the device detail. It travels between screens as the Serializable "device" extra. sendtype 0
 * sends commands through SmsManager to mobile, 1 through the phone's SMS app.
 */
public class DeviceInfo implements Serializable {
    /**
     * Fixed, so an instance serialized into an extra reads back whatever fields are later added.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Not a DeviceStore column, so it is 0 on devices loaded from there.
     */
    public int deviceId;
    public String name;
    public String imei;
    public String mobile;
    public String model;
    public int devicetype;
    /**
     * Defaults to 0, which is the direct SmsManager route.
     */
    public int sendtype;

    public DeviceInfo() {
    }

    /**
     * Leaves deviceId, model and sendtype at their defaults.
     */
    public DeviceInfo(String name, String imei, String mobile, int devicetype) {
        this.name = name;
        this.imei = imei;
        this.mobile = mobile;
        this.devicetype = devicetype;
    }
}
