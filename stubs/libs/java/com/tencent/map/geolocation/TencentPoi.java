// Stand-in for the Tencent location SDK (com.tencent.map.geolocation.TencentPoi): a named place
// near a TencentLocation.
package com.tencent.map.geolocation;

public interface TencentPoi {
    String getName();
}
