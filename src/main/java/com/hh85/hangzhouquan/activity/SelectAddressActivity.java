/*
 * Lets the user pick a district, enter a place name and a street, and returns these as a result to
 * the caller. The district list is fetched from the server when the screen opens and fills the
 * spinner. Pressing the confirm text in the header builds the result Intent, adding the device's
 * last known coordinates and the fixed city, then closes the screen. Coordinates are read only at
 * that moment, never while the screen is open.
 */
package com.hh85.hangzhouquan.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.hh85.hangzhouquan.App;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.impl.IGetUrlData;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 选择地址：区县、地点名称、街道，坐标取设备最后的位置
 */
public class SelectAddressActivity extends AppCompatActivity {
    /**
     * Always returned as the "city" extra, whatever district is chosen.
     */
    private static final String CITY = "杭州市";
    private Spinner districtSpinner;
    /**
     * Backing list of the spinner adapter; it stays empty until the district response arrives.
     * Items are appended, so it must be changed only together with notifyDataSetChanged.
     */
    private ArrayList<String> districts = new ArrayList<>();
    private ArrayAdapter<String> districtAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_address);
        initHeader();
        districtSpinner = findViewById(R.id.id_district);
        districtAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, districts);
        districtSpinner.setAdapter(districtAdapter);
        App.getUrlData("https://api.cityapp.example/index/getDistrict", new HashMap<String, String>(), new IGetUrlData() {
            @Override
            public void getData(String data) {
                try {
                    // The response must be a JSON array of objects that each have a "name". If one
                    // element is malformed, the loop stops there, but the names already added are
                    // kept and the adapter is not notified.
                    JSONArray array = new JSONArray(data);
                    for (int i = 0; i < array.length(); i++) {
                        districts.add(array.getJSONObject(i).getString("name"));
                    }
                    districtAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initHeader() {
        LinearLayout back = findViewById(R.id.header_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView title = findViewById(R.id.header_title);
        title.setText("选择地址");
        TextView right = findViewById(R.id.header_right_text);
        right.setText("确定");
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result extras are always strings. lat and lng are "" when no location is
                // known, and district is "" when the spinner is still empty, for example when the
                // confirm text is pressed before the list has loaded.
                Location location = lastLocation();
                Object district = districtSpinner.getSelectedItem();
                Intent data = new Intent();
                data.putExtra("lat", location == null ? "" : String.valueOf(location.getLatitude()));
                data.putExtra("lng", location == null ? "" : String.valueOf(location.getLongitude()));
                data.putExtra("city", CITY);
                data.putExtra("district", district == null ? "" : district.toString());
                // title comes from the id_title field and address from the id_street field; both
                // are sent as typed, possibly empty.
                data.putExtra("title", ((EditText) findViewById(R.id.id_title)).getText().toString());
                data.putExtra("address", ((EditText) findViewById(R.id.id_street)).getText().toString());
                // The caller receives RESULT_OK together with the extras only through this path.
                // Closing with the back arrow gives no data.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /** The device's last known location, or null when there is none or it may not be read. */
    private Location lastLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Checks only enabled providers, in the order the manager lists them, and returns the
            // first that has a cached fix. Example: if gps has none and network has one, the
            // network fix is returned.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (SecurityException e) {
            // Thrown when location permission is not granted, which is treated the same as having
            // no location.
            return null;
        }
        return null;
    }
}
