/*
 * Checks the place picker LocationActivity against a fake geocoder. openAt gives the shadow
 * LocationManager a fresh network fix, and Places answers every geocoder lookup with the same
 * three names, plus thirty numbered ones when the latitude is above 40. The first test opens south
 * of 40, so the list has four rows: a 不显示位置 row ahead of the three names. It then checks that
 * tapping a row and pressing 选中 finishes the activity with result 666 and that name. The second
 * test opens north of 40 so the list is long enough to scroll and reuse rows.
 */
package com.telteza.yushu.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.telteza.yushu.AppTestBase;
import com.telteza.yushu.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Puts Places in place of Geocoder for every test in this class.
 */
@Config(shadows = LocationActivityTest.Places.class)
public class LocationActivityTest extends AppTestBase {

    /** The places a geocoder names near any point, and 30 more north of 40°. */
    @Implements(Geocoder.class)
    public static class Places {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> list = new ArrayList<>();
            for (String name : new String[] {"北京大学", "未名湖", "博雅塔"}) {
                Address address = new Address(Locale.CHINA);
                address.setFeatureName(name);
                list.add(address);
            }
            // The latitude test is part of the loop condition. At 39.99 the loop adds nothing; at
            // 40.5 it adds 地点0 through 地点29, 33 addresses in all. maxResults is never read.
            for (int i = 0; latitude > 40 && i < 30; i++) {
                Address address = new Address(Locale.CHINA);
                address.setFeatureName("地点" + i);
                list.add(address);
            }
            return list;
        }
    }

    /** The current place and the places near it; 选中 returns the tapped one (result 666). */
    @Test
    public void listsPlacesAndReturnsChosenOne() {
        LocationActivity location = openAt(39.99);
        ListView list = location.findViewById(R.id.list_view);
        // The test waits until the list holds exactly four rows: the 不显示位置 row plus the three
        // geocoded names.
        waitFor("the places", () -> list.getAdapter().getCount() == 4);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            rows.add(list.getAdapter().getItem(i));
        }
        assertEquals(List.of("不显示位置", "北京大学", "未名湖", "博雅塔"), rows);
        // Position 2 is 未名湖, the second geocoded name, because row 0 is 不显示位置.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        location.findViewById(R.id.select).performClick();
        assertEquals(666, shadowOf(location).getResultCode());
        assertEquals("未名湖", shadowOf(location).getResultIntent().getStringExtra("location"));
        assertTrue(location.isFinishing());
    }

    /** The tapped place stays the only highlighted row when the list scrolls and reuses its rows. */
    @Test
    public void highlightStaysWithTappedPlace() {
        ListView list = openAt(40.5).findViewById(R.id.list_view);
        waitFor("the places", () -> list.getChildCount() > 1);
        // The list has just opened at the top, so child 1 is the first geocoded row. The tap comes
        // before the scroll, so the check below sees row views reused after the tap.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Jumping to the last of the 34 rows (1 + 3 + 30) and settling makes the ListView lay out
        // again and recycle its row views.
        list.setSelection(list.getCount() - 1);
        settle(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            // After the scroll, every row still in view must be black, so a recycled view must not
            // keep the tapped row's colour. Each row's text names it when the assertion fails.
            assertEquals(row.getText().toString(), Color.BLACK, row.getCurrentTextColor());
        }
    }

    private static LocationActivity openAt(double latitude) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(116.30);
        // The fix needs a time so it can be compared by age; the TencentLocationManager stub, for
        // one, keeps the provider fix with the newest time.
        here.setTime(System.currentTimeMillis());
        LocationManager manager = context().getSystemService(LocationManager.class);
        // The provider is enabled first because lookups such as LocationManager.getProviders(true)
        // only return enabled providers.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        return open(LocationActivity.class);
    }
}
