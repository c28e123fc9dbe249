/*
 * Keeps the full POI list and the recent items, and update rebuilds the shown items and notifies
 * the list whenever the filter, recent list, bounds or position changes. For the POI filters,
 * update drops POIs without GPS and applies the airport or bounds test. Each kept POI gets its
 * distance from the position when one is known and is sorted by it. getView renders the three item
 * kinds. clear empties only the shown items; the sources stay for the next update.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.FilterPlace;
import com.peldafen.passenger.data.models.POI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * The result list of OrderFragment's filter panel. One adapter serves all four filters:
 * Nearby gives the POIs by distance from the current position, Recent the recently used items,
 * Filter3 the airport POIs by distance, Filter4 the POIs inside the visible map bounds. Items are
 * POI, FilterPlace or Address. clear() empties the list until the next filter change.
 */
public class FilterResultAdapter extends BaseAdapter {

    public enum Filter {
        Nearby, Recent, Filter3, Filter4
    }

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<POI> mPoiList;
    /**
     * Recent items are shown as given: unsorted and without distance.
     */
    private ArrayList<Object> mRecent = new ArrayList<>();
    private ArrayList<Object> mItems = new ArrayList<>();
    private Filter mFilter;
    private LatLngBounds mBounds;
    private double mLatitude;
    private double mLongitude;
    /**
     * Set once a center or either coordinate arrives and never reset; until then POIs keep their
     * given order and no distances are shown.
     */
    private boolean mHasLocation;

    public FilterResultAdapter(Context context, ArrayList<POI> pois, Filter filter, LatLng center) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPoiList = pois != null ? pois : new ArrayList<>();
        mFilter = filter;
        if (center != null) {
            mLatitude = center.latitude;
            mLongitude = center.longitude;
            mHasLocation = true;
        }
        update();
    }

    public void setFilter(Filter filter) {
        mFilter = filter;
        update();
    }

    public void setmRecent(ArrayList<Object> recent) {
        mRecent = recent;
        update();
    }

    public void setBounds(LatLngBounds bounds) {
        mBounds = bounds;
        update();
    }

    /**
     * Each setter rebuilds by itself, so moving the position takes two updates, and the second one
     * gives the final distances and order.
     */
    public void setLatitude(double latitude) {
        mLatitude = latitude;
        mHasLocation = true;
        update();
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
        mHasLocation = true;
        update();
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    private void update() {
        // Rebuilt from the sources each time, so the result never depends on an earlier filter.
        mItems = new ArrayList<>();
        if (mFilter == Filter.Recent) {
            mItems.addAll(mRecent);
        } else {
            ArrayList<POI> pois = new ArrayList<>();
            for (POI poi : mPoiList) {
                if (poi.getGps() == null) {
                    continue;
                }
                LatLng position = new LatLng(poi.getGps().getLatitude(), poi.getGps().getLongitude());
                // Compared ignoring case, so "Airport" also passes Filter3.
                if (mFilter == Filter.Filter3 && !"airport".equalsIgnoreCase(poi.getType())) {
                    continue;
                }
                // Filter4 shows nothing until bounds are set.
                if (mFilter == Filter.Filter4 && (mBounds == null || !mBounds.contains(position))) {
                    continue;
                }
                if (mHasLocation) {
                    float[] distance = new float[1];
                    Location.distanceBetween(mLatitude, mLongitude, position.latitude, position.longitude, distance);
                    // The distance is stored on the POI object itself, which is shared with
                    // whoever passed in the list, and each update overwrites it.
                    poi.setDistance(distance[0]);
                }
                pois.add(poi);
            }
            if (mHasLocation) {
                // Sorted with POI's own compareTo; without a position no fresh distance is set, so
                // the given order is kept.
                Collections.sort(pois);
            }
            mItems.addAll(pois);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : mInflater.inflate(R.layout.row_filter_result, parent, false);
        Object item = getItem(position);
        String text = "";
        if (item instanceof POI) {
            POI poi = (POI) item;
            text = poi.getName();
            if (mHasLocation && mFilter != Filter.Recent) {
                // Distance is in metres and formatted in the default locale, e.g. 2345 shows as
                // "Name (2.3 km)", or "2,3 km" in a locale with a decimal comma.
                text = String.format(Locale.getDefault(), "%s (%.1f km)", poi.getName(), poi.getDistance() / 1000);
            }
        } else if (item instanceof FilterPlace) {
            text = ((FilterPlace) item).getName();
        } else if (item instanceof Address) {
            text = ((Address) item).getAddressLine();
        }
        ((TextView) row.findViewById(R.id.row_text)).setText(text);
        return row;
    }
}
