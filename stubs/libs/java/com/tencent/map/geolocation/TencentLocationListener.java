// Stand-in for the Tencent location SDK (com.tencent.map.geolocation.TencentLocationListener):
// receives the result of TencentLocationManager.requestLocationUpdates on the main thread.
package com.tencent.map.geolocation;

public interface TencentLocationListener {
    /** error 0 means success; otherwise location is null and reason says why. */
    void onLocationChanged(TencentLocation location, int error, String reason);

    void onStatusUpdate(String name, int status, String desc);
}
