/*
 * Builds an address autocomplete dropdown from three sources: the user's home address, cached
 * points of interest matched by name, and Google Places predictions. When the text changes, the
 * filter matches POIs off the UI thread. publishResults then rebuilds mDataList and starts a
 * Places request, whose reply is appended only if no newer query has been published since.
 * PoiCacheCallback fills mPOIList, and BoundsEvent messages on the EventBus set the location bias.
 * The home address is loaded asynchronously once, in the constructor.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.squareup.picasso.Picasso;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.BoundsEvent;

import java.util.ArrayList;
import java.util.Collection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AutoCompleteAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    /**
     * Shared by the UI thread and the Places reply; after a filter pass it holds the home address,
     * then matching POIs, then predictions.
     */
    private ArrayList<Object> mDataList;
    private LayoutInflater mInflater;
    private Address mHomeAddress;
    /**
     * Location bias for Places requests; it stays null until the first BoundsEvent with bounds
     * arrives.
     */
    private RectangularBounds mBounds;
    /**
     * POIs searched by the filter; only filled when the adapter is built for a driver, otherwise
     * it stays empty and no POI ever matches.
     */
    ArrayList<POI> mPOIList = new ArrayList<>();
    /**
     * Counts the published queries, so a Places reply is added only while its query is the latest.
     */
    private int mQueries;

    public AutoCompleteAdapter(Context context, boolean isDriver) {
        mContext = context;
        mDataList = new ArrayList<>();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (isDriver) {
            // The POI cache is read on a background thread, and PoiCacheCallback replaces mPOIList
            // with the result.
            BackgroundExecutor.executeOnBackground(() -> Backend.getDefault().getCompanyManager().getPOIRepository().fetchCacheAll(new PoiCacheCallback(AutoCompleteAdapter.this)));
        }
        // Two chained lookups, the current user and then that user's address, end with the home
        // address at the top of the list; if either fails or the user has no address id, nothing
        // is added.
        Backend.getDefault().getUserManager().getUserRepository().findById(Backend.getDefault().getUserManager().getCurrentUserId(), new ObjectCallback<User>() {
            @Override
            public void onSuccess(User object) {
                if (!Utils.isNull(object.getAddressId())) {
                    Backend.getDefault().getOrderManager().getAddressRepository().findById(object.getAddressId(), new ObjectCallback<Address>() {
                        @Override
                        public void onSuccess(Address object) {
                            if (object != null) {
                                mHomeAddress = object;
                                // Index 0 keeps the home entry above any suggestions already in
                                // the list.
                                mDataList.add(0, mHomeAddress);
                                notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                        }
                    });
                }
            }

            @Override
            public void onError(Throwable t) {

            }
        });
        // Registration is needed for onEvent to receive BoundsEvent updates to mBounds.
        EventBus.getDefault().register(this);
    }

    @Override
    public int getCount() {
        // Locks on the list itself, the same object publishResults locks while refilling it.
        synchronized (mDataList) {
            return mDataList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        synchronized (mDataList) {
            return mDataList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values getItemViewType returns, 1 for POI rows and 0 for everything
        // else.
        return 2;
    }


    @Override
    public int getItemViewType(int position) {
        if (getItem(position) instanceof POI) {
            return 1;
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        Holder holder;
        TextView textView;
        // The row kind is picked from the item's runtime class, in the order POI, home Address,
        // and otherwise AutocompletePrediction.
        final Object currentItem = getItem(position);
        if (currentItem instanceof POI) {
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                row = mInflater.inflate(R.layout.listitem_poi, parent, false);
                holder = new Holder(row);
            } else {
                row = convertView;
                holder = (Holder) row.getTag();
            }
            textView = holder.mTextview;
            POI poi = (POI) currentItem;
            // The POI type picks the icon: "airport" and "trainStation" get their own drawables,
            // and any other type falls back to the generic marker.
            if ("airport".equals(poi.getType()))
                Picasso.with(mContext).load(R.drawable.plane_search).into(holder.mImgView);
            else if ("trainStation".equals(poi.getType()))
                Picasso.with(mContext).load(R.drawable.train_search).into(holder.mImgView);
            else
                Picasso.with(mContext).load(R.drawable.marker_search).into(holder.mImgView);

            textView.setText(poi.getName());

            return row;
        } else if (currentItem instanceof Address && currentItem == mHomeAddress) {
            if (convertView == null) {
                row = mInflater.inflate(R.layout.listitem_poi, parent, false);
                holder = new Holder(row);
            } else {
                row = convertView;
                holder = (Holder) row.getTag();
            }
            textView = holder.mTextview;
            Picasso.with(mContext).load(R.drawable.home).into(holder.mImgView);
            Address address = (Address) currentItem;
            textView.setText(address.getInternationalAlias());

            return row;
        } else {
            // Any item that is neither a POI nor the home address is cast as a Places prediction.
            AutocompletePrediction item = (AutocompletePrediction) currentItem;
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                row = mInflater.inflate(R.layout.listitem_autocomplete, parent, false);
                holder = new Holder(row);
            } else {
                row = convertView;
                holder = (Holder) row.getTag();
            }
            textView = holder.mTextview;
            Picasso.with(mContext).load(R.drawable.marker_search).into(holder.mImgView);


            for (int i = 0; i < item.getPlaceTypes().size(); i++) {
                if (item.getPlaceTypes().get(i).equals(2)) {
                    Log.d("test", " woopwoop ");
                }
            }

            // The no-op style adds no highlighting, and toString drops any spans anyway.
            String primText = item.getPrimaryText(new CharacterStyle() {
                @Override
                public void updateDrawState(TextPaint tp) {

                }
            }).toString();
            String SecText = item.getSecondaryText(new CharacterStyle() {
                @Override
                public void updateDrawState(TextPaint tp) {

                }
            }).toString();

            // Only the part before the first comma of the secondary text is kept.
            if (SecText.contains(",")) {
                int cind = SecText.indexOf(",");
                SecText = SecText.substring(0, cind);
            }

            // Example: secondary "Amsterdam, Netherlands" and primary "Damrak 1" become
            // "Amsterdam, Damrak 1".
            textView.setText(String.format("%s, %s", SecText, primText));
            return row;
        }

    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof AutocompletePrediction) {
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                } else if (resultValue instanceof POI) {
                    return ((POI) resultValue).getName();
                } else if (resultValue instanceof Address) {
                    return ((Address) resultValue).getInternationalAlias();
                }
                return super.convertResultToString(resultValue);
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {

                    ArrayList<POI> suggestions = new ArrayList<>();
                    if (mPOIList != null) {
                        // Case-insensitive substring match, so "station" matches a POI named
                        // "Central Station".
                        String text = constraint.toString().toLowerCase();
                        for (POI poi : mPOIList) {
                            if (poi.getName() != null && poi.getName().toLowerCase().contains(text)) {
                                suggestions.add(poi);
                            }
                        }
                    }

                    // Assign the data to the FilterResults
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread and rebuilds the list from scratch on every filter pass.
                mDataList.clear();
                // Bumping the counter makes any Places reply still in flight for an earlier query
                // drop itself.
                mQueries++;
                if (results != null && results.count > 0) {
                    synchronized (mDataList) {
                        // The home address is put back only when at least one POI matched; with no
                        // matches the list stays empty until predictions arrive.
                        if (mHomeAddress != null)
                            mDataList.add(0, mHomeAddress);
                        mDataList.addAll((Collection) results.values);
                    }

                } else {
                    notifyDataSetInvalidated();
                }
                // Places is asked only for non-empty text, so clearing the field leaves just the
                // POI results.
                if (constraint != null && constraint.length() > 0) {
                    getAutoCompleet(constraint);
                }
            }
        };
    }

    /**
     * Queries Places for predictions biased to mBounds in the current session and appends them
     * after the POI entries.
     */
    public void getAutoCompleet(CharSequence constraint) {
        // Submit the server request
        FindAutocompletePredictionsRequest request =
                FindAutocompletePredictionsRequest.builder()
                        .setLocationBias(mBounds)
                        .setQuery(constraint.toString())
                        .setSessionToken(Application.getSessionToken())
                        .build();
        // The counter is captured now and compared when the reply arrives.
        final int query = mQueries;
        Application.getSharedInstance().getPlacesClient().findAutocompletePredictions(request).addOnSuccessListener((response) -> {
                    // A reply to an older query would mix into a list already rebuilt for a newer one.
                    if (query != mQueries) {
                        return;
                    }
                    // Predictions are added after the home address and POIs already published for
                    // this query.
                    mDataList.addAll(response.getAutocompletePredictions());
                    notifyDataSetChanged();
        }).addOnFailureListener((exception) -> {
            // Only ApiException failures are logged, with their status code; the list is left
            // unchanged on any failure.
            if (exception instanceof ApiException) {
                ApiException apiException = (ApiException) exception;
                Log.e("PLACES", "Place not found: " + apiException.getStatusCode());
            }
        });
    }


    @Subscribe
    public void onEvent(BoundsEvent event) {
        // A null bounds event is ignored, so the last known bounds stay in use.
        if (event.bounds != null)
            mBounds = event.bounds;

    }

    /**
     * Caches a row's image and text views; the constructor stores it as the row's tag so recycled
     * rows get it back.
     */
    class Holder {
        ImageView mImgView;
        TextView mTextview;

        Holder(View v) {

            mImgView = (ImageView) v.findViewById(R.id.img);
            mTextview = (TextView) v.findViewById(R.id.list_item_text);
            v.setTag(this);
        }
    }

}
