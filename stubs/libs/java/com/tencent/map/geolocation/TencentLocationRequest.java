// Stand-in for the Tencent location SDK (com.tencent.map.geolocation.TencentLocationRequest):
// options of a location request. This stand-in always names the place and the places near it,
// whatever the level.
package com.tencent.map.geolocation;

public class TencentLocationRequest {

    private int requestLevel;

    private TencentLocationRequest() {
    }

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setRequestLevel(int requestLevel) {
        this.requestLevel = requestLevel;
        return this;
    }
}
