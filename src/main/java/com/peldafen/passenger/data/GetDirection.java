/*
 * Builds the request URL from the two points and the maps key, then fetches the route on the
 * AsyncTask's background thread. It decodes the first route's overview polyline, and back on the
 * main thread turns the points into one styled polyline. Any failure ends in an empty point list:
 * a network error, an unreadable body, an empty routes array or a truncated polyline.
 * onPostExecute therefore posts an event either way.
 */
package com.peldafen.passenger.data;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.events.AddPolyLineEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the route between two points from the directions web service and posts it as an
 * AddPolyLineEvent, styled like the other route lines of MapFragment. A failed fetch posts an
 * empty event, so the map stops waiting and may ask again.
 */
public class GetDirection extends AsyncTask<Void, Void, List<LatLng>> {

    private static final String TAG = "GetDirection";
    private Context mContext;
    private LatLng mOrigin;
    private LatLng mDestination;

    public GetDirection(Context context, LatLng origin, LatLng destination) {
        // The application context outlives the caller's screen, so the task can finish after that
        // screen is gone without holding on to it.
        mContext = context.getApplicationContext();
        mOrigin = origin;
        mDestination = destination;
    }

    @Override
    protected List<LatLng> doInBackground(Void... voids) {
        // The directions.url system property can redirect the request. Locale.US keeps a dot as
        // the decimal separator, e.g. origin "52.370216,4.895168", so the comma between the
        // coordinates stays unambiguous.
        HttpUrl url = HttpUrl.get(System.getProperty("directions.url", "https://maps.googleapis.com/maps/api/directions/json")).newBuilder()
                .addEncodedQueryParameter("origin", String.format(Locale.US, "%f,%f", mOrigin.latitude, mOrigin.longitude))
                .addEncodedQueryParameter("destination", String.format(Locale.US, "%f,%f", mDestination.latitude, mDestination.longitude))
                .addQueryParameter("key", mContext.getString(R.string.google_maps_api_key))
                .build();
        // try-with-resources closes the response on every path, including when parsing throws.
        try (Response response = Backend.getDefault().createClient().newCall(new Request.Builder().url(url).build()).execute()) {
            JSONArray routes = new JSONObject(response.body().string()).getJSONArray("routes");
            // Only the first route is used; an empty routes array throws here and lands in the
            // catch.
            return decodePolyline(routes.getJSONObject(0).getJSONObject("overview_polyline").getString("points"));
        } catch (Exception e) {
            Log.e(TAG, "doInBackground: " + e);
            return new ArrayList<>();
        }
    }

    @Override
    protected void onPostExecute(List<LatLng> points) {
        ArrayList<PolylineOptions> lines = new ArrayList<>();
        // One point cannot form a line, so zero or one point posts an empty list of lines.
        if (points.size() > 1) {
            lines.add(new PolylineOptions()
                    .add(points.toArray(new LatLng[0]))
                    .width(mContext.getResources().getInteger(R.integer.route_line_width))
                    .color(ContextCompat.getColor(mContext, R.color.route_color))
                    .geodesic(true));
        }
        EventBus.getDefault().post(new AddPolyLineEvent(lines));
    }

    /**
     * The encoded polyline format: each value is a zig-zag encoded delta of 1e-5 degrees, written
     * in 5-bit chunks offset by 63, latitude then longitude.
     */
    static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        // Each pass reads one latitude/longitude pair; a string cut off inside a pair makes charAt
        // throw, which in doInBackground ends in the empty list.
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int i = 0; i < 2; i++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    // Each character minus 63 is a 5-bit chunk plus the continuation bit 0x20,
                    // ORed in from the low bits up. E.g. "_@" gives 32 (0x20 set, chunk 0), then 1
                    // (chunk 1 shifted by 5), so result is 32.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Undoes the zig-zag: an even result halves, an odd one becomes ~(result >> 1).
                // E.g. 32 gives 16, 2 ('A') gives 1, and 1 ('@') gives -1.
                value[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            // Values are deltas, so the running sums give absolute positions in 1e-5 degrees; e.g.
            // "AA" then "@@" gives (0.00001, 0.00001) and then back to (0, 0).
            lat += value[0];
            lng += value[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
