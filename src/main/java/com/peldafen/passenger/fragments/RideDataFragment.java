/*
 * Shows one ride's details and the actions its current status allows: pickup and destination,
 * payment and amount, driver and vehicle, an arrival estimate, and buttons to contact, cancel,
 * rate, share or dismiss. The ride, driver and vehicle first come from the fragment arguments in
 * onCreate. After that, each RideDataEvent replaces them and redraws through setRideData, which
 * calls setStatus first. setStatus switches the buttons and title for each status string, and for
 * active or started rides it asks the backend for an ETA and pairs it with a distance check. The
 * stored rating is fetched once after the activity is created; it changes the rate icon and what
 * the rate screen receives. The fragment registers on the event bus in onCreate and onResume and
 * unregisters in onPause and onDestroy, so no ride updates arrive while it is paused.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.Driver;
import com.peldafen.passenger.data.models.Eta;
import com.peldafen.passenger.data.models.Rating;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.Vehicle;
import com.peldafen.passenger.events.CancelPollerEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.RideDataEvent;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RideDataFragment extends BaseFragment
{
    /**
     * Icons for rating scores 1 to 5. A score n picks index n - 1, so a score of 4 shows rating_4
     * and the score must lie in 1..5.
     */
    private int[] drawableIds = new int[]{R.drawable.rating_1, R.drawable.rating_2, R.drawable.rating_3, R.drawable.rating_4, R.drawable.rating_5};
    /**
     * Containers bound in onCreateView. setStatus and showDriverInfo show or hide them according
     * to the ride status.
     */
    private ViewGroup mRootView, mContact, mCancel, mRate, mShare, mDriverInfo, mDestinationContainer, mArrivalContainer, mFailedRequestOk;
    private CardView mCardView;
    private TextView mDeparture, mDestination, mPaymentMethod, mAmount, mDriverName, mDriverVehicle, mRideStatus, mRideNumber, mArrivalText, mRateText;
    private CircularImageView mDriverPicture, mDriverCircle;
    private ImageView mRated;
    /**
     * The ride on screen. Each RideDataEvent replaces it, and every click handler reads it, so it
     * must be non-null before any button is pressed.
     */
    private Ride mRide;
    /**
     * Driver and vehicle stay from earlier arguments or events when a later event carries null for
     * them.
     */
    private Driver mDriver;
    private Vehicle mVehicle;
    /**
     * Stays null until getRating succeeds. Once it is set, the rate screen opens in update mode
     * and the automatic opening for completed rides is skipped.
     */
    private Rating mRating;
    /**
     * Set after the rate screen has opened automatically, so that this instance opens it only
     * once.
     */
    private boolean didOpenRate;
    /**
     * Holds the last tel: URI passed to the dialer, whether it came from the driver or the
     * company.
     */
    private String mPhoneUri;

    /**
     * Returns a fresh fragment with no arguments. The caller must set arguments before onCreate,
     * because onCreate reads getArguments() without a null check.
     */
    public static RideDataFragment getInstance()
    {
        return new RideDataFragment();
    }

    /**
     * Great-circle distance by the spherical law of cosines. The arc in degrees times 60 gives
     * nautical miles, and times 1.1515 gives statute miles. Example: two points one degree of
     * latitude apart on the same meridian give theta 0, an arc of 1 degree, 69.09 miles, and with
     * "K" about 111.2 km.
     */
    private double getDistance(double lat1, double lon1, double lat2, double lon2, String unit)
    {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;

        // "K" converts statute miles to kilometres and "M" to nautical miles. Any other unit
        // returns statute miles. Every caller here passes "K".
        if(unit.equalsIgnoreCase("K"))
        {
            dist = dist * 1.609344;
        }
        else if(unit.equalsIgnoreCase("M"))
        {
            dist = dist * 0.8684;
        }

        return dist;
    }

    private double deg2rad(double deg)
    {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad)
    {
        return (rad * 180.0 / Math.PI);
    }

    /**
     * Loads the stored rating for the current ride asynchronously and needs mRide to be non-null.
     * On success the "rate" label becomes the score icon. A ride that has no rating yet ends
     * silently.
     */
    private void getRating()
    {
        Backend.getDefault().getOrderManager().getRideRepository().getRating(mRide.getId(), new ObjectCallback<Rating>()
        {
            @Override
            public void onError(Throwable t)
            {
                // Both callbacks hide the "loading" loader only when one is showing, so a rating
                // reply that arrives while no loader is up changes nothing.
                if(isLoaderShowing("loading"))
                {
                    hideLoader("loading");
                }

                if(t instanceof APIError)
                {
                    APIError error = (APIError) t;

                    // An error is suppressed when the code is MODEL_NOT_FOUND or the status is
                    // 404, since either means "not rated yet". Only other API errors are shown.
                    if(!"MODEL_NOT_FOUND".equals(error.getCode()) && error.getStatusCode() != 404)
                    {
                        showError(t);
                    }
                }
                else
                {
                    showError(t);
                }
            }

            @Override
            public void onSuccess(Rating rating)
            {
                if(isLoaderShowing("loading"))
                {
                    hideLoader("loading");
                }

                // The reply can arrive after the fragment has left its activity. getResources
                // below needs an attached fragment, so the method stops here.
                if(getActivity() == null)
                {
                    return;
                }

                mRating = rating;

                mRateText.setVisibility(View.GONE);
                // The score selects the icon, so a score of 3 shows drawableIds[2].
                mRated.setImageResource(drawableIds[mRating.getScore().intValue() - 1]);
                // SRC_ATOP keeps the drawable's shape and alpha and paints it in the app's primary
                // colour.
                mRated.getDrawable().setColorFilter(getResources().getColor(R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
                mRated.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Fills the address, payment and ride-number fields and refreshes the status part through
     * setStatus. It does nothing until an activity, a ride and the inflated view all exist. Events
     * that arrive earlier still store mRide, so onActivityCreated shows them later.
     */
    private void setRideData()
    {
        if(getActivity() == null || getActivity().isFinishing() || mRide == null || getView() == null)
        {
            return;
        }

        setStatus();

        Address departure = mRide.getDeparture();
        Address destination = mRide.getDestination();

        // The departure address is read without a null check, so a ride must always carry one.
        mDeparture.setText(departure.getAddressLine());

        // When the destination is missing, the whole destination section is hidden rather than
        // left blank.
        if(!Utils.isNull(destination))
        {
            mDestination.setText(destination.getAddressLine());
        }
        else
        {
            mDestinationContainer.setVisibility(View.GONE);
        }

        // Amounts are strings in cents. For example, "1250" becomes 12.5 before formatting with
        // currency_format. A ride without an amount (on meter) has none.
        DecimalFormat df = new DecimalFormat(getString(R.string.currency_format));
        String amount = Utils.isNull(mRide.getAmount()) ? null : df.format(Float.valueOf(mRide.getAmount())/100);

        // A payment method set on the ride itself is used as the key of the text to show.
        // Otherwise the method comes from the tag of the order's payment method. When neither
        // exists, the payment texts keep their earlier values.
        if(mRide.getPaymentMethod() != null && !mRide.getPaymentMethod().isEmpty())
        {
            mPaymentMethod.setText(getString(mRide.getPaymentMethod()));

            if(Utils.isNull(mRide.getCalculatedAmount()))
            {
                if(Utils.isNull(mRide.getAmount()) || !Utils.isNull(mRide.getCalculatedAmount()))
                {
                    mAmount.setText(getString("on_meter"));
                }
                else
                {
                    mAmount.setText(String.format("%s %s", getString("currency"), amount));
                }
            }
            else
            {
                // When a calculated amount exists, the text still uses the formatted amount field.
                // A null amount shows on_meter.
                mAmount.setText(amount == null ? getString("on_meter") : String.format("%s %s", getString("currency"), amount));
            }
        }
        else if(mRide.getOrder() != null)
        {
            if(mRide.getOrder().getPayments() != null && mRide.getOrder().getPayments().getPaymentMethod() != null)
            {
                mPaymentMethod.setText(getString(mRide.getOrder().getPayments().getPaymentMethod().getTag()));
                mAmount.setText(amount == null ? getString("on_meter") : String.format("%s %s", getString("currency"), amount));
            }
        }

        // The ride number shown to the passenger is the ride's foreign id.
        mRideNumber.setText(mRide.getForeignId());
    }

    /**
     * Maps the ride status to a title, a title alignment and visible buttons. The first chain
     * handles requested and failed, and the second handles the remaining statuses. A status
     * matching neither leaves the screen unchanged. Most comparisons ignore case, but
     * canceled_passenger and canceled_driver must match exactly.
     */
    private void setStatus()
    {
        if(getActivity() == null || getActivity().isFinishing())
        {
            return;
        }

        // date stays null when the ride has no requested date. The processing/matching, accepted,
        // canceled and completed branches then keep whatever title text was set before.
        DateTime date = null;

        if(!Utils.isNull(mRide.getRequestedDate()))
        {
            // The requested date is parsed with the read format inherited from BaseFragment and
            // shown later with sDateFormatSecondary.
            date = sReadFormatSecondary.parseDateTime(mRide.getRequestedDate());
        }

        if("requested".equalsIgnoreCase(mRide.getStatus()))
        {
            mRideStatus.setText(getString("eta_asap"));
            mRideStatus.setGravity(Gravity.CENTER);
            mContact.setVisibility(View.VISIBLE);
            mCancel.setVisibility(View.VISIBLE);
            mShare.setVisibility(View.GONE);
            mRate.setVisibility(View.GONE);
        }
        else if("failed".equalsIgnoreCase(mRide.getStatus()))
        {
            mRideStatus.setText(getString("title_request_failed"));
            mRideStatus.setGravity(Gravity.CENTER);
            mContact.setVisibility(View.GONE);
            mCancel.setVisibility(View.GONE);
            mShare.setVisibility(View.GONE);
            mRate.setVisibility(View.GONE);
            // Only the failed state shows the close button, and no other branch hides it again.
            mFailedRequestOk.setVisibility(View.VISIBLE);
        }

        // Processing and matching rides show the requested date as the title and still allow
        // contact and cancel.
        if("processing".equalsIgnoreCase(mRide.getStatus()) || "matching".equalsIgnoreCase(mRide.getStatus()))
        {
            if(date != null)
            {
                mRideStatus.setText(date.toString(sDateFormatSecondary));
            }

            mRideStatus.setGravity(Gravity.CENTER);
            mContact.setVisibility(View.VISIBLE);
            mCancel.setVisibility(View.VISIBLE);
            mShare.setVisibility(View.GONE);
            mRate.setVisibility(View.GONE);
        }
        else if("accepted".equalsIgnoreCase(mRide.getStatus()))
        {
            mContact.setVisibility(View.GONE);
            mCancel.setVisibility(View.VISIBLE);
            mShare.setVisibility(View.GONE);
            mRate.setVisibility(View.GONE);
            mRideStatus.setGravity(Gravity.CENTER);

            if(date != null)
            {
                mRideStatus.setText(date.toString(sDateFormatSecondary));
            }
        }
        else if("active".equalsIgnoreCase(mRide.getStatus()))
        {
            mRideStatus.setText(getString("ride_active"));

            // An ETA is requested only when the pickup has at least one coordinate and a vehicle
            // is known. Otherwise the arrival row is hidden and the title is centred.
            if(mRide.getDeparture() != null && (mRide.getDeparture().getLatitude() != null || mRide.getDeparture().getLongitude() != null) && mVehicle != null)
            {
                Backend.getDefault().getEtaManager().getmETARepository().getRideEta(mRide.getId(), new ObjectCallback<Eta>()
                {
                    @Override
                    public void onError(Throwable t)
                    {
                        showError(t);
                    }

                    @Override
                    public void onSuccess(Eta eta)
                    {
                        // The duration is read as seconds and rounded up to whole minutes.
                        // Example: 130 s becomes 130 / 60 = 2.17 and then 3, shown as "arrival 3
                        // min". A missing duration leaves 0, which shows arrived_pickup.
                        double time = 0;

                        if(eta != null && eta.getDuration() != null && eta.getDuration().getValue() != null)
                        {
                           time = Math.ceil(eta.getDuration().getValue() / 60.0);
                        }

                        mRideStatus.setGravity(Gravity.START);
                        mArrivalContainer.setVisibility(View.VISIBLE);

                        // Minutes are shown only when the ETA is above one minute and the vehicle
                        // is more than 0.05 km from the pickup. Example: 90 s rounds to 2 minutes,
                        // but a vehicle 30 m away still shows arrived_pickup. The vehicle must
                        // have GPS coordinates here.
                        if(time > 1 && getDistance(mRide.getDeparture().getLatitude(), mRide.getDeparture().getLongitude(), mVehicle.getGps().latitude, mVehicle.getGps().longitude, "K") > 0.05)
                        {
                            mArrivalText.setText(String.format("%s %.0f %s", getString("arrival"), time, getString("time_min")));
                        }
                        else
                        {
                            mArrivalText.setText(getString("arrived_pickup"));
                        }
                    }
                });
            }
            else
            {
                mArrivalContainer.setVisibility(View.GONE);
                mRideStatus.setGravity(Gravity.CENTER);
            }

            mContact.setVisibility(View.VISIBLE);
            mCancel.setVisibility(View.VISIBLE);
            mShare.setVisibility(View.GONE);
            mRate.setVisibility(View.GONE);

            // Driver and vehicle details appear only for active and started rides.
            showDriverInfo();
        }
        else if("started".equalsIgnoreCase(mRide.getStatus()))
        {
            mRideStatus.setText(getString("ride_started"));

            if(mRide.getDestination() != null && (mRide.getDestination().getLatitude() != null || mRide.getDestination().getLongitude() != null) && mVehicle != null)
            {
                Backend.getDefault().getEtaManager().getmETARepository().getRideEta(mRide.getId(), new ObjectCallback<Eta>()
                {
                    @Override
                    public void onError(Throwable t)
                    {
                        showError(t);
                    }

                    @Override
                    public void onSuccess(Eta eta)
                    {
                        // -1 marks a missing duration, so the cant_calc_eta text can be told apart
                        // from an ETA of zero.
                        double time = -1;

                        if(eta != null && eta.getDuration() != null && eta.getDuration().getValue() != null)
                        {
                            time = Math.ceil(eta.getDuration().getValue() / 60.0);
                        }

                        mRideStatus.setGravity(Gravity.START);
                        mArrivalContainer.setVisibility(View.VISIBLE);

                        // Same rule as for the pickup, measured to the destination: minutes only
                        // above one minute and beyond 50 m.
                        if(time > 1 && getDistance(mRide.getDestination().getLatitude(), mRide.getDestination().getLongitude(), mVehicle.getGps().latitude, mVehicle.getGps().longitude, "K") > 0.05)
                        {
                            mArrivalText.setText(String.format("%s %.0f %s", getString("arrival"), time, getString("time_min")));
                        }
                        else if(time == 0 || getDistance(mRide.getDestination().getLatitude(), mRide.getDestination().getLongitude(), mVehicle.getGps().latitude, mVehicle.getGps().longitude, "K") < 0.05)
                        {
                            mArrivalText.setText(getString("arrived_destination"));
                        }
                        else if (time < 0)
                        {
                            mArrivalText.setText(getString("cant_calc_eta"));
                        }
                    }
                });
            }
            else
            {
                mArrivalContainer.setVisibility(View.GONE);
                mRideStatus.setGravity(Gravity.CENTER);
            }

            // Once the ride has started, cancel and contact are hidden and share and rate are
            // offered.
            mContact.setVisibility(View.GONE);
            mCancel.setVisibility(View.GONE);
            mShare.setVisibility(View.VISIBLE);
            mRate.setVisibility(View.VISIBLE);

            showDriverInfo();
        }
        else if("canceled".equalsIgnoreCase(mRide.getStatus()) || "canceled_passenger".equals(mRide.getStatus()) || "canceled_driver".equals(mRide.getStatus()))
        {
            if(date != null)
            {
                mRideStatus.setText(date.toString(sDateFormatSecondary));
            }

            mRideStatus.setGravity(Gravity.CENTER);
            mContact.setVisibility(View.GONE);
            mCancel.setVisibility(View.GONE);
            mShare.setVisibility(View.GONE);
            mRate.setVisibility(View.GONE);
            // Ended rides hide the driver section and both pictures. Earlier active or started
            // states may have shown them.
            mDriverInfo.setVisibility(View.GONE);
            mDriverPicture.setVisibility(View.GONE);
            mDriverCircle.setVisibility(View.GONE);
        }
        else if("completed".equalsIgnoreCase(mRide.getStatus()))
        {
            if(date != null)
            {
                mRideStatus.setText(date.toString(sDateFormatSecondary));
            }

            // The completed amount prefers the calculated amount over the amount. Both are strings
            // in cents, so "2375" shows as 23.75 in currency_format.
            DecimalFormat df = new DecimalFormat(getString(R.string.currency_format));
            String amount;

            if(!Utils.isNull(mRide.getCalculatedAmount()))
            {
                amount = mRide.getCalculatedAmount();
            }
            else
            {
                amount = mRide.getAmount();
            }

            if(!Utils.isNull(amount))
            {
                mAmount.setText(String.format("%s %s", getString("currency"), df.format(Float.valueOf(amount)/100)));
            }
            else
            {
                mAmount.setText(getString("on_meter"));
            }

            mRideStatus.setGravity(Gravity.CENTER);
            mContact.setVisibility(View.GONE);
            mCancel.setVisibility(View.GONE);
            mShare.setVisibility(View.GONE);
            // Rating stays available on completed rides, and the delayed task below may open it
            // automatically.
            mRate.setVisibility(View.VISIBLE);
            mDriverInfo.setVisibility(View.GONE);
            mDriverPicture.setVisibility(View.GONE);
            mDriverCircle.setVisibility(View.GONE);

            // Open the rating screen once if the ride has not been rated yet
            BackgroundExecutor.executeOnMainThread(() ->
            {
                // setStatus runs again for every RideDataEvent, so a completed ride can reach this
                // point many times. didOpenRate keeps the rate screen from opening again on the
                // same fragment instance. If the rating request has not answered within the 500 ms
                // delay, mRating is still null here. Once the screen is left (fragment no longer
                // resumed) nothing opens; the next ride event after a return schedules it again.
                if(isResumed() && mRating == null && !didOpenRate)
                {
                    // callOnClick runs mRate's listener, which swaps RateFragment into the data
                    // container. The flag is set right after, so a later event cannot repeat it.
                    mRate.callOnClick();

                    didOpenRate = true;
                }

            }, 500);
        }
    }

    /**
     * Fills the driver name and vehicle text, using "-" whenever nothing is known. Both driver
     * pictures are hidden in every case.
     */
    private void showDriverInfo()
    {
        mDriverInfo.setVisibility(View.VISIBLE);

        if(mDriver != null)
        {
            // The full name is used when both parts exist, then either part alone, then "-".
            if(!Utils.isNull(mDriver.getFname()) && !Utils.isNull(mDriver.getLname()))
            {
                mDriverName.setText(String.format("%s %s", mDriver.getFname(), mDriver.getLname()));
            }
            else if(!Utils.isNull(mDriver.getFname()))
            {
                mDriverName.setText(mDriver.getFname());
            }
            else if(!Utils.isNull(mDriver.getLname()))
            {
                mDriverName.setText(mDriver.getLname());
            }
            else
            {
                mDriverName.setText("-");
            }

            mDriverPicture.setVisibility(View.GONE);
            mDriverCircle.setVisibility(View.GONE);
        }
        else
        {
            mDriverName.setText("-");
            mDriverPicture.setVisibility(View.GONE);
            mDriverCircle.setVisibility(View.GONE);
        }

        if(mVehicle != null)
        {
            // Order of preference: brand, model and plate; then brand and model, brand and plate,
            // model and plate; then plate, model or brand alone. Example: only a brand and a plate
            // give "brand plate".
            if(!Utils.isNull(mVehicle.getLicensePlate()) && !Utils.isNull(mVehicle.getBrand()) && !Utils.isNull(mVehicle.getModel()))
            {
                mDriverVehicle.setText(String.format("%s %s %s", mVehicle.getBrand(), mVehicle.getModel(), mVehicle.getLicensePlate()));
            }
            else if(!Utils.isNull(mVehicle.getBrand()) && !Utils.isNull(mVehicle.getModel()))
            {
                mDriverVehicle.setText(String.format("%s %s", mVehicle.getBrand(), mVehicle.getModel()));
            }
            else if(!Utils.isNull(mVehicle.getLicensePlate()) && !Utils.isNull(mVehicle.getBrand()))
            {
                mDriverVehicle.setText(String.format("%s %s", mVehicle.getBrand(), mVehicle.getLicensePlate()));
            }
            else if(!Utils.isNull(mVehicle.getLicensePlate()) && !Utils.isNull(mVehicle.getModel()))
            {
                mDriverVehicle.setText(String.format("%s %s", mVehicle.getModel(), mVehicle.getLicensePlate()));
            }
            else if(!Utils.isNull(mVehicle.getLicensePlate()))
            {
                mDriverVehicle.setText(mVehicle.getLicensePlate());
            }
            else if(!Utils.isNull(mVehicle.getModel()))
            {
                mDriverVehicle.setText(mVehicle.getModel());
            }
            else if(!Utils.isNull(mVehicle.getBrand()))
            {
                mDriverVehicle.setText(mVehicle.getBrand());
            }
            else
            {
                mDriverVehicle.setText("-");
            }
        }
        else
        {
            mDriverVehicle.setText("-");
        }
    }

    /**
     * The view exists by now, so the rating request is started first and the fields are filled
     * while it runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if(getActivity() == null || getActivity().isFinishing())
        {
            return;
        }

        getRating();
        setRideData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Reads the ride from the arguments only if none is set yet, but replaces driver and
        // vehicle whenever the arguments hold them.
        super.onCreate(savedInstanceState);

        if(mRide == null)
        {
            if(getArguments().getSerializable(getString(R.string.bundle_ride)) != null)
            {
                mRide = (Ride) getArguments().getSerializable(getString(R.string.bundle_ride));
            }
        }

        if(getArguments().getSerializable(getString(R.string.bundle_driver)) != null)
        {
            mDriver = (Driver) getArguments().getSerializable(getString(R.string.bundle_driver));
        }

        if(getArguments().getSerializable(getString(R.string.bundle_vehicle)) != null)
        {
            mVehicle = (Vehicle) getArguments().getSerializable(getString(R.string.bundle_vehicle));
        }

        // Registering here lets events posted before onResume already update mRide.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Binds every view, sets the fixed labels from string keys and attaches the button
        // listeners.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_ride_data, container, false);
        mCardView = (CardView) mRootView.findViewById(R.id.cardview);
        mDriverPicture = (CircularImageView) mRootView.findViewById(R.id.driver_pic);
        mDriverCircle = (CircularImageView) mRootView.findViewById(R.id.circle);
        mDriverInfo = (ViewGroup) mRootView.findViewById(R.id.active_ride_driver_group);
        // The driver group starts hidden and is shown only by showDriverInfo.
        mDriverInfo.setVisibility(View.GONE);
        mContact = (ViewGroup) mRootView.findViewById(R.id.active_ride_contact);
        mCancel = (ViewGroup) mRootView.findViewById(R.id.active_ride_cancel);
        mRate = (ViewGroup) mRootView.findViewById(R.id.active_ride_rate);
        mShare = (ViewGroup) mRootView.findViewById(R.id.active_ride_share);
        mDestination = (TextView) mRootView.findViewById(R.id.active_ride_destination);
        mDeparture = (TextView) mRootView.findViewById(R.id.active_ride_pickup_location);
        mPaymentMethod = (TextView) mRootView.findViewById(R.id.active_ride_payment_method);
        mAmount = (TextView) mRootView.findViewById(R.id.active_ride_payment_amount);
        mDriverName = (TextView) mRootView.findViewById(R.id.active_ride_driver_name);
        mDriverVehicle = (TextView) mRootView.findViewById(R.id.active_ride_vehicle_type);
        mRideStatus = (TextView) mRootView.findViewById(R.id.active_ride_title);
        mRateText = (TextView) mRootView.findViewById(R.id.active_ride_rate_text);
        mRateText.setText(getString("rate"));
        mRated = (ImageView) mRootView.findViewById(R.id.active_ride_rated);
        mRideNumber = (TextView) mRootView.findViewById(R.id.active_ride_foreign_id);
        mDestinationContainer = (ViewGroup) mRootView.findViewById(R.id.destination_container);
        mArrivalText = (TextView) mRootView.findViewById(R.id.arrival_time);
        mArrivalContainer = (ViewGroup) mRootView.findViewById(R.id.arrival_container);
        mFailedRequestOk = (ViewGroup) mRootView.findViewById(R.id.active_ride_close);

        ((TextView)mRootView.findViewById(R.id.pickup_title)).setText(getString("pickup_location"));
        ((TextView)mRootView.findViewById(R.id.destination_title)).setText(getString("destination"));
        ((TextView)mRootView.findViewById(R.id.active_ride_driver)).setText(getString("driver"));
        ((TextView)mRootView.findViewById(R.id.active_ride_vehicle)).setText(getString("vehicle"));
        ((TextView)mRootView.findViewById(R.id.foreign_id)).setText(getString("foreign_id"));
        ((TextView)mRootView.findViewById(R.id.share_text)).setText(getString("share"));
        ((TextView)mRootView.findViewById(R.id.contact_text)).setText(getString("contact"));
        ((TextView)mRootView.findViewById(R.id.cancel_text)).setText(getString("cancel_order"));
        ((TextView)mRootView.findViewById(R.id.close_ok)).setText(getString("ok"));

        // Cancelling asks for confirmation first. Both callbacks hide the loader and post
        // CancelPollerEvent. Neither changes mRide, so the screen changes only when a new
        // RideDataEvent arrives.
        mCancel.setOnClickListener(v -> new AlertDialog.Builder(getActivity())
                .setMessage(getString("cancel_ride"))
                .setPositiveButton(getString("yes"), (dialog, which) ->
                {
                    showLoader("loading");

                    Backend.getDefault().getOrderManager().getRideRepository().cancelRide(mRide.getId(), new VoidCallback()
                    {
                        @Override
                        public void onError(Throwable t)
                        {
                            hideLoader("loading");
                            EventBus.getDefault().post(new CancelPollerEvent());

                            if(t instanceof APIError)
                            {
                                // A payment that is already processed and a timeout each get their
                                // own message. Every other failure goes through showError.
                                if("PAYMENT_ALREADY_PROCESSED".equals(((APIError)t).getCode()))
                                {
                                    showMessage(getString("cancelation_failed_payment"));
                                }
                                else
                                {
                                    showError(t);
                                }
                            }
                            else if(t instanceof TimeoutException)
                            {
                                showMessage(getString("cancel_timeout"));
                            }
                            else
                            {
                                showError(t);
                            }
                        }

                        @Override
                        public void onSuccess()
                        {
                            hideLoader("loading");
                            EventBus.getDefault().post(new CancelPollerEvent());
                        }
                    });
                })
                .setNegativeButton(getString("no"), null)
                .show());

        // While the ride is active and a driver is known, the driver's number is dialed. Otherwise
        // the company number stored in preferences as JSON is used. ACTION_DIAL only opens the
        // dialer. FLAG_ACTIVITY_NEW_TASK is needed because the intent starts from the application
        // context rather than an activity.
        mContact.setOnClickListener(v ->
        {
            if("active".equals(mRide.getStatus()) && mDriver != null)
            {
                mPhoneUri = "tel:" + mDriver.getPhoneNumber();
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(mPhoneUri));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Application.getSharedInstance().startActivity(intent);
            }
            else
            {
                // An empty or missing company preference means the button does nothing.
                String companyString = Application.getPrefString(R.string.shared_pref_company, "");

                if(!TextUtils.isEmpty(companyString))
                {
                    try
                    {
                        // The JSON is parsed into a map and then into a Company. Any exception,
                        // including a cast failure when the value is not an object, is printed and
                        // nothing is dialed.
                        JSONObject jsonObject = (JSONObject) new JSONTokener(companyString).nextValue();
                        Map<String, Object> map = JsonUtil.fromJson(jsonObject);
                        Company company = BeanUtil.objectFromMap(map, Company.class);
                        mPhoneUri = "tel:"+ company.getPhoneNumber();
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(mPhoneUri));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Application.getSharedInstance().startActivity(intent);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Opens the rate screen with the ride, the driver and the formatted requested date. An
        // existing rating adds its score, comment, id and an update flag, so the screen edits that
        // rating instead of creating one.
        mRate.setOnClickListener(v ->
        {
            Bundle bundle = new Bundle();
            if(!Utils.isNull(mRide.getRequestedDate()))
            {
                DateTime date = sReadFormatSecondary.parseDateTime(mRide.getRequestedDate());
                bundle.putString(getString(R.string.bundle_ride_date), date.toString(sDateFormatSecondary));
            }

            bundle.putSerializable(getString(R.string.bundle_ride), mRide);

            if(mDriver != null)
            {
                bundle.putSerializable(getString(R.string.bundle_driver), mDriver);
            }

            if(mRating != null)
            {
                bundle.putInt(getString(R.string.rating_amount), mRating.getScore().intValue());
                bundle.putString(getString(R.string.rating_note), mRating.getComment());
                bundle.putBoolean(getString(R.string.rating_update), true);
                bundle.putString(getString(R.string.rating_id), mRating.getId());
            }

            Fragment fragment = RateFragment.getInstance();
            fragment.setArguments(bundle);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // animlist comes from BaseFragment and supplies the enter, exit, pop-enter and
            // pop-exit animations in that order.
            ft.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
            ft.replace(R.id.data_container, fragment);
            // Adding to the back stack lets Back return to this ride screen.
            ft.addToBackStack(null);
            ft.commit();
        });

        // Shares plain text made of the share message and a tracking address ending in the ride
        // id, through the system chooser.
        mShare.setOnClickListener(v ->
        {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            String shareText = String.format("%s https://trace.dispatch.example/v3/%s/", getString("share_msg"), mRide.getId());
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString("share_ride_title"));
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(sendIntent, getString("share_ride_title")));
        });

        // Dismisses a failed request by asking for navigation back to the main fragment in the
        // main container.
        mFailedRequestOk.setOnClickListener(v -> EventBus.getDefault().post(new NavigationEvent(NavigationType.MENU, R.string.nav_main_fragment, R.id.container, animlist, false)));

        return mRootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The check is needed because onPause usually unregisters first.
        if(EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * With the default EventBus thread mode, this runs on the poster's thread. setRideData touches
     * views, so events must be posted from the main thread.
     */
    @Subscribe
    public void onEvent(RideDataEvent event)
    {
        /**
         * We have a new ride to display.
         */
        mRide = event.mRide;

        // A null driver or vehicle in the event keeps the previous one, so partial updates do not
        // clear the details.
        if(event.mDriver != null)
        {
            mDriver = event.mDriver;
        }

        if(event.mVehicle != null)
        {
            mVehicle = event.mVehicle;
        }

        setRideData();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // While paused, ride updates are not received.
        if(EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registering again does not redraw the screen. The view refreshes on the next
        // RideDataEvent.
        if(!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
    }
}
