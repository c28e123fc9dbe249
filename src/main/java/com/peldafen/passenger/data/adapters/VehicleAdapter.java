/*
 * Renders vehicle types as rows whose text holds the translated name, the seat count, the price
 * line and, for a type that is available later, the time it becomes available. getView reuses rows
 * through a Holder kept in the row's tag, and getPriceText turns the amount in cents into the
 * price line. The same availability test that adds the time line also decides whether the row is
 * enabled and drawn at full or half opacity.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldafen.passenger.BuildConfig;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.VehicleType;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Lists the vehicle types of a ride: icon, translated type name, seats and price. A type can be
 * picked when it is "available", or "unavailable_time" with a time it becomes available (etp);
 * other rows are disabled, and VehicleFragment ignores taps on them.
 */
public class VehicleAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The caller's list is kept as given, not copied.
     */
    private List<VehicleType> mData;

    public VehicleAdapter(Context context, List<VehicleType> data) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        Holder holder;
        if (convertView != null) {
            row = convertView;
            // A row made here always carries a Holder in its tag, because the Holder constructor
            // sets it, so a recycled row casts back to one.
            holder = (Holder) row.getTag();
        } else {
            row = mInflater.inflate(R.layout.row_vehicle, parent, false);
            holder = new Holder(row);
        }

        Application app = Application.getSharedInstance();
        VehicleType item = mData.get(position);
        // When the resource lookup gives 0, the car drawable is used, so an unknown icon name
        // still shows a picture.
        int icon = app.getResId(item.getIcon(), "drawable");
        holder.icon.setImageResource(icon != 0 ? icon : R.drawable.car);

        // Without a tag the name part is empty, and the line starts with the seat part, e.g. " (4
        // " plus the persons text plus ")".
        StringBuilder text = new StringBuilder(item.getTag() != null ? app.getString(item.getTag()) : "");
        if (item.getMaxPeople() != null) {
            text.append(" (").append(item.getMaxPeople()).append(" ").append(app.getString("persons")).append(")");
        }
        text.append("\n").append(getPriceText(item));
        // The time is added only when the availability is "unavailable_time" in any letter case
        // and an etp is present. An "unavailable_time" type with no etp stays disabled.
        boolean later = "unavailable_time".equalsIgnoreCase(item.getAvailability()) && item.getEtp() != null;
        if (later) {
            // The time is always in the 24-hour HH:mm pattern, whatever the device setting.
            text.append("\n").append(item.getEtp().toString("HH:mm"));
        }
        holder.name.setText(text.toString());

        boolean enabled = "available".equalsIgnoreCase(item.getAvailability()) || later;
        row.setEnabled(enabled);
        // Disabled rows stay in the list but are drawn at half opacity.
        row.setAlpha(enabled ? 1f : 0.5f);
        return row;
    }

    /**
     * Amounts are in cents. A fixed amount is shown as is, an estimate as a range with the
     * BuildConfig multipliers (as OrderSummaryFragment does), no amount as "on_meter".
     */
    private String getPriceText(VehicleType item) {
        Application app = Application.getSharedInstance();
        DecimalFormat format = new DecimalFormat(app.getString(R.string.currency_format));
        // A null, zero or negative amount all count as no price.
        if (item.getAmount() == null || item.getAmount() <= 0) {
            return app.getString("on_meter");
        } else if (item.isFixedAmount()) {
            // Example: 1250 cents shows the currency text, a space, then 12.5 formatted with the
            // currency_format pattern.
            return String.format("%s %s", app.getString("currency"), format.format(item.getAmount() / 100f));
        } else {
            // The lower bound is rounded down and the upper bound up. Example: 1000 cents with
            // multipliers 0.9 and 1.2 gives floor(9.0) = 9 and ceil(12.0) = 12.
            return String.format("%s%s - %s", app.getString("currency"),
                    format.format(Math.floor(item.getAmount() * BuildConfig.ESTIMATE_LOWER_MULTIPLIER / 100f)),
                    format.format(Math.ceil(item.getAmount() * BuildConfig.ESTIMATE_HIGHER_MULTIPLIER / 100f)));
        }
    }

    /**
     * Caches the two child views so a recycled row skips findViewById; the constructor tags the
     * view with itself.
     */
    private class Holder {

        ImageView icon;
        TextView name;

        public Holder(View view) {
            icon = (ImageView) view.findViewById(R.id.row_image);
            name = (TextView) view.findViewById(R.id.row_text);
            view.setTag(this);
        }
    }
}
