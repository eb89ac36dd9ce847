// Stand-in for the Tencent location SDK (com.tencent.map.geolocation.TencentLocation): a found
// place, named through android.location.Geocoder.
package com.tencent.map.geolocation;

import java.util.List;

public interface TencentLocation {
    /** The name of the place. */
    String getName();

    /** The places near it (never null). */
    List<TencentPoi> getPoiList();
}
