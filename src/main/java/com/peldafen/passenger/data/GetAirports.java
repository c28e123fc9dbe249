/*
 * Looks up airports within 50 km of a given coordinate with the Google Places nearby search and
 * posts them to the EventBus as an AirportEvent. run performs blocking network I/O, which Android
 * does not allow on the main thread, so it needs a worker thread. Each result's geometry location,
 * name, place id, vicinity and types are copied into a FilterPlace. On an IO or JSON failure, an
 * AirportEvent without data is posted instead.
 */
package com.peldafen.passenger.data;

import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.FilterPlace;
import com.peldafen.passenger.events.AirportEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAirports implements Runnable {

    private String mResult = "";
    private ArrayList<FilterPlace> mPlaces;
    private InputStream mInputStream;
    private List<Object> data;
    /**
     * The coordinates stay as strings and are inserted unchanged into the location query parameter
     * as lat,lng.
     */
    private String lat, lng;
    private HashMap<String, Object> mPoiLoc;

    public GetAirports(String lat, String lng) {
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public void run() {
        mPlaces = new ArrayList<>();
        URL googlePlaces = null;
        try {
            // radius=50000 is in metres, so the search covers 50 km around the given point.
            googlePlaces = new URL(String.format("https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=%s,%s&radius=50000&type=airport&key=%s", lat, lng, Application.getSharedInstance().getString(R.string.google_web_api_key)));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) googlePlaces.openConnection();
            mInputStream = connection.getInputStream();
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(mInputStream, "utf-8"), 8);
            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            // Lines are joined with newline characters; the JSON parser ignores that whitespace.
            while ((inputStr = streamReader.readLine()) != null)
                responseStrBuilder.append(inputStr + "\n");

            mInputStream.close();
            mResult = responseStrBuilder.toString();
            JSONObject jsonObject = new JSONObject(mResult);
            JSONArray jsonArray = jsonObject.getJSONArray("results");
            // The results array is converted into plain collections, and the loop below casts each
            // element to a HashMap and reads it by key.
            data = JsonUtil.fromJson(jsonArray);
            connection.disconnect();

            for (HashMap hashMap : (List<HashMap>) (List) data) {
                mPoiLoc = (HashMap<String, Object>) ((HashMap) hashMap.get("geometry")).get("location");
                FilterPlace filterPlace = new FilterPlace();
                // lat and lng are stored through String.valueOf, so a numeric 52.3 becomes the
                // text 52.3.
                filterPlace.setLatitude(String.valueOf(mPoiLoc.get("lat")));
                filterPlace.setLongitude(String.valueOf(mPoiLoc.get("lng")));
                filterPlace.setName((String) hashMap.get("name"));
                filterPlace.setPlaceId((String) hashMap.get("place_id"));
                filterPlace.setVicinity((String) hashMap.get("vicinity"));
                filterPlace.setTypes((ArrayList<String>) hashMap.get("types"));
                mPlaces.add(filterPlace);
            }

            // Post results to EventBus
            AirportEvent airportEvent = new AirportEvent();
            airportEvent.setData(mPlaces);
            // EventBus delivers on the posting thread unless a subscriber asks otherwise, so
            // subscribers that touch views need a main-thread delivery mode.
            EventBus.getDefault().post(airportEvent);
        } catch (IOException e) {
            // A failed lookup posts an event without data, so subscribers still hear of it.
            e.printStackTrace();
            EventBus.getDefault().post(new AirportEvent());
        } catch (JSONException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new AirportEvent());
        }
    }
}
