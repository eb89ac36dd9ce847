/*
 * Activity that asks the Tencent location SDK for the current location, lists the place name and
 * nearby points of interest, and returns the row the user picks to the caller. onCreate sets up
 * the toolbar, the list and its adapter, then registers this activity as the location listener.
 * onLocationChanged fills the shared items list and stops further updates. Tapping a row records
 * selectedName and recolours rows, and the select button sends that name back as the "location"
 * extra before finishing.
 */
package com.telteza.yushu.service;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telteza.yushu.R;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.map.geolocation.TencentPoi;

import java.util.ArrayList;
import java.util.List;

/** 实现地图选点功能 */
public class LocationActivity extends AppCompatActivity implements TencentLocationListener {
    private static final String TAG = "LocationActivity";
    private Toolbar toolbar;
    private TextView select;
    private ListView listView;
    private ArrayAdapter adapter;
    /**
     * Backing list of the adapter, so rows appear only after entries are added here and the
     * adapter is notified.
     */
    private List<String> items = new ArrayList<>();
    /**
     * Stays null until a row is tapped, so pressing select first returns a null "location" extra.
     */
    private String selectedName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        toolbar = findViewById(R.id.toolbar);
        select = findViewById(R.id.select);
        listView = findViewById(R.id.list_view);

        // 导航栏
        toolbar.setTitle("定位服务");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true); //设置返回键可用
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // 选中地址
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("location", selectedName);
                // Callers must check for the custom result code 666 rather than RESULT_OK to read
                // the chosen place.
                setResult(666, intent);
                finish();
            }
        });
        // 列表显示地址
        adapter = new ArrayAdapter(this, android.R.layout.simple_expandable_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row keeps its old colour, so each row is coloured by the selection.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(items.get(position).equals(selectedName) ? Color.rgb(128,20,44) : Color.BLACK);
                return view;
            }
        };
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows currently on screen exist as children, so only they are reset here;
                // rows bound later take their colour from getView via selectedName.
                for (int i=0;i<parent.getChildCount();i++) {
                    ((TextView)parent.getChildAt(i)).setTextColor(Color.BLACK);
                }
                ((TextView) view).setTextColor(Color.rgb(128,20,44));
                selectedName = items.get(position);
            }
        });

        // 请求地址信息
        TencentLocationRequest request = TencentLocationRequest.create()
                .setRequestLevel(4);
        // A non-zero code means registration failed and no location callback is expected, leaving
        // the list empty.
        int error = TencentLocationManager.getInstance(this).requestLocationUpdates(request,
                this);
        switch (error) {
            case 0:
                Log.d(TAG, "TencentLocationManager: 注册位置监听器成功");
                break;
            case 1:
                Log.e(TAG, "TencentLocationManager: 设备缺少使用腾讯定位SDK需要的基本条件");
                break;
            case 2:
                Log.e(TAG, "TencentLocationManager: 配置的 Key 不正确");
                break;
            case 3:
                Log.e(TAG, "TencentLocationManager: 自动加载libtencentloc.so失败");
                break;
            default:
                break;
        }
    }

    @Override
    public void onLocationChanged(TencentLocation location, int error, String reason) {
        // On a failed fix nothing is added, and since updates are removed just below, the list
        // stays empty with no retry.
        if (error==0) {
            List<TencentPoi> list = location.getPoiList();
            // The first row is a fixed "hide location" choice, followed by the place name and then
            // every point-of-interest name in SDK order.
            items.add("不显示位置");
            items.add(location.getName());
            for (TencentPoi poi: list) {
                items.add(poi.getName());
            }
            adapter.notifyDataSetChanged();
        }
        // Removing the listener after the first callback, whether it succeeded or not, makes the
        // request a single fix.
        TencentLocationManager.getInstance(this).removeUpdates(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also unregisters here so a listener whose callback never arrived does not outlive the
        // activity.
        TencentLocationManager.getInstance(this).removeUpdates(this);
    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        // Returns true for every menu item, so all of them count as handled, not just the home
        // arrow.
        return true;
    }
}
