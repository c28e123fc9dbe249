/*
 * Backs an expandable list whose two groups both read through getRides, so every group-indexed
 * method maps positions the same way. The owner feeds data in through the two setters, and both
 * call notifyDataSetChanged so the list redraws. Each header hides itself when its group is empty.
 * Each row is one multi-line text built from the ride's date, addresses and status, and
 * getDateText turns the backend date into a display date.
 */
package com.peldafen.passenger.data.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Ride;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The user's rides in two groups: active rides (group 0) and past rides (group 1). There are
 * always two groups, because OrdersOverviewFragment expands the groups only when it first
 * attaches the adapter. Active rides are replaced on each load; past rides come in pages and are
 * appended, so getPastCount() is the offset of the next page. The adapter counts as empty when
 * it holds no ride, so the list shows its empty view.
 */
public class RidesAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Both lists start empty rather than null, so counts and isEmpty work before the first load.
     */
    private ArrayList<Ride> mActiveRides = new ArrayList<>();
    private ArrayList<Ride> mPastRides = new ArrayList<>();

    public RidesAdapter(Activity activity) {
        mContext = activity;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setActiveRidesData(List<Ride> rides) {
        // The caller's list is copied, so later changes to it reach the adapter only through
        // another call.
        mActiveRides = new ArrayList<>(rides);
        notifyDataSetChanged();
    }

    public void setPastRidesData(List<Ride> rides) {
        // Nothing in this class clears past rides, and nothing filters duplicates: adding the same
        // page twice shows its rides twice.
        mPastRides.addAll(rides);
        notifyDataSetChanged();
    }

    public int getPastCount() {
        return mPastRides.size();
    }

    /**
     * Any position other than 0 maps to past rides, including an out-of-range index.
     */
    private List<Ride> getRides(int groupPosition) {
        return groupPosition == 0 ? mActiveRides : mPastRides;
    }

    @Override
    public int getGroupCount() {
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getRides(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getRides(groupPosition);
    }

    @Override
    public Ride getChild(int groupPosition, int childPosition) {
        return getRides(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are only the position inside a group, so the same id appears in both groups;
        // hasStableIds returns false, so the list does not rely on them.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // The lists are checked directly, because getGroupCount is always 2 and would never let
        // the list count as empty.
        return mActiveRides.isEmpty() && mPastRides.isEmpty();
    }

    /**
     * The header of a group without rides is hidden.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The cast holds because the framework's simple_expandable_list_item_1 is a single
        // TextView, and recycled headers come from that same layout.
        TextView header = (TextView) (convertView != null ? convertView
                : mInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
        header.setText(Application.getSharedInstance().getString(groupPosition == 0 ? "ride_active" : "title_history"));
        // Visibility is set on every bind, because a header recycled from a non-empty group would
        // otherwise stay visible.
        header.setVisibility(getChildrenCount(groupPosition) > 0 ? View.VISIBLE : View.GONE);
        return header;
    }

    /**
     * Shows time, pickup, destination (if any) and status of the ride.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : mInflater.inflate(R.layout.row_ride, parent, false);
        Application app = Application.getSharedInstance();
        Ride ride = getChild(groupPosition, childPosition);

        // Each optional part adds its own leading newline. A ride with a date, a pickup and a
        // status but no destination gives three lines: date, pickup label with address, and
        // status.
        StringBuilder text = new StringBuilder(getDateText(ride.getRequestedDate()));
        if (ride.getDeparture() != null) {
            text.append("\n").append(app.getString("pickup_location")).append(": ").append(ride.getDeparture().getAddressLine());
        }
        if (ride.getDestination() != null) {
            text.append("\n").append(app.getString("destination")).append(": ").append(ride.getDestination().getAddressLine());
        }
        if (!Utils.isNull(ride.getStatus())) {
            // The status value itself is used as the translation key.
            text.append("\n").append(app.getString(ride.getStatus()));
        }
        ((TextView) row.findViewById(R.id.row_text)).setText(text.toString());
        return row;
    }

    /**
     * Dates come from the backend in BaseFragment.sReadFormatSecondary (or sReadFormat) and are
     * shown as OrderSummaryFragment shows them; unreadable text is shown as it is.
     */
    private String getDateText(String date) {
        // A ride without a date starts its row with an empty line rather than failing to parse.
        if (Utils.isNull(date)) {
            return "";
        }
        DateTime dateTime;
        try {
            // The secondary read format is tried first. Joda's parseDateTime throws
            // IllegalArgumentException for text it cannot parse, and that sends the text on to
            // sReadFormat.
            dateTime = BaseFragment.sReadFormatSecondary.parseDateTime(date);
        } catch (IllegalArgumentException e) {
            try {
                dateTime = BaseFragment.sReadFormat.parseDateTime(date);
            } catch (IllegalArgumentException e2) {
                return date;
            }
        }
        // The display pattern follows the device's 24-hour setting.
        return dateTime.toString(DateFormat.is24HourFormat(mContext) ? BaseFragment.sDateFormatSecondary : BaseFragment.sDateFormat12Hour);
    }
}
