/*
 * Maps each position to its region code and renders it in a recycled row with an image and a text
 * view. Holder attaches itself as the row's tag when a row is inflated, so a recycled row gives
 * back its views without looking them up again. The country name comes from the device locale and
 * the calling code from libphonenumber.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;

import java.util.Locale;

/**
 * Lists countries by region code (e.g. "NL"), each with its flag, name and calling code. A flag
 * is the drawable named by the lower-case code, the same lookup RegisterEmailFragment does.
 */
public class FlagAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private String[] mCountries;

    public FlagAdapter(Context context, String[] countries) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCountries = countries;
    }

    @Override
    public int getCount() {
        return mCountries.length;
    }

    @Override
    public String getItem(int position) {
        return mCountries[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The resource id for the lower-cased name, or 0 when there is none.
     */
    public int getResId(String name, String type) {
        return Application.getSharedInstance().getResId(name, type);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        Holder holder;
        if (convertView != null) {
            row = convertView;
            holder = (Holder) row.getTag();
        } else {
            row = mInflater.inflate(R.layout.row_flag, parent, false);
            holder = new Holder(row);
        }

        String code = getItem(position);
        // A missing flag gives 0, and setImageResource(0) clears the image, so a recycled row does
        // not keep the previous country's flag.
        holder.flag.setImageResource(getResId(code, "drawable"));
        // E.g. "NL" shows "Netherlands (+31)" in an English locale; an unknown region gets calling
        // code 0 and shows "(+0)". Locale.ROOT keeps the digits ASCII.
        holder.name.setText(String.format(Locale.ROOT, "%s (+%d)", new Locale("", code).getDisplayCountry(),
                PhoneNumberUtil.getInstance().getCountryCodeForRegion(code)));
        return row;
    }

    private class Holder {

        ImageView flag;
        TextView name;

        public Holder(View view) {
            flag = (ImageView) view.findViewById(R.id.row_image);
            name = (TextView) view.findViewById(R.id.row_text);
            view.setTag(this);
        }
    }
}
