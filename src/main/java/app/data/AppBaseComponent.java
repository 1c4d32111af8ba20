package app.data;

import app.util.DeviceInfo;

import com.dravedex.guias.alpelupe.model.MyApplication;

/**
 * Base component that reads the device information when it is constructed.
 */
public abstract class AppBaseComponent extends ApiRequest {

    /**
     * Each DeviceInfo getter runs once per construction and its return value is dropped.
     */
    public AppBaseComponent() {
        DeviceInfo.getBrand();
        DeviceInfo.getModel();
        DeviceInfo.getDeviceId(MyApplication.appContext);
    }
}
