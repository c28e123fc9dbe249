/*
 * Treats the two lists as one sequence: positions below the payment data count index mData, and
 * later positions index the simple methods, so getCount and getItem must keep the same split.
 * getView chooses text, icon and weight by item kind. It also compares each item's id with the
 * default payment method id stored in preferences.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's payment data, then (when ordering) the simple payment methods that need no
 * data, such as cash in the cab. getItem gives a PaymentData or a PaymentMethod. A row shows the
 * label or holder name with the masked number and the brand icon, as OrderSummaryFragment shows
 * the selected one; the default payment data is shown in bold. Payment data still being set up
 * (no data yet) shows "payment_in_progress".
 */
public class PaymentSettingAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<PaymentData> mData;
    private ArrayList<PaymentMethod> mSimpleMethods;

    /**
     * isOrdering and isOndemand are the screen's modes; the rows follow from the lists alone.
     */
    public PaymentSettingAdapter(Context context, ArrayList<PaymentData> data, ArrayList<PaymentMethod> simpleMethods, boolean isOrdering, boolean isOndemand) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mData = data;
        // A null method list counts as empty, so getCount and getItem still work.
        mSimpleMethods = simpleMethods != null ? simpleMethods : new ArrayList<>();
    }

    /**
     * The payment data list itself, so callers can replace or remove entries.
     */
    public List<PaymentData> getListItems() {
        return mData;
    }

    @Override
    public int getCount() {
        return mData.size() + mSimpleMethods.size();
    }

    @Override
    public Object getItem(int position) {
        // E.g. with 2 payment data and 3 methods, getCount is 5, positions 0 and 1 give data, and
        // position 4 gives method 4 - 2 = 2.
        if (position < mData.size()) {
            return mData.get(position);
        }
        return mSimpleMethods.get(position - mData.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Text, icon and typeface are set on every path below, so a recycled row keeps nothing
        // from the row it showed before.
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.row_payment_setting, parent, false);
        TextView row = (TextView) view.findViewById(R.id.row_text);
        Application app = Application.getSharedInstance();
        Object item = getItem(position);
        int icon;
        boolean isDefault;
        if (item instanceof PaymentData) {
            PaymentData data = (PaymentData) item;
            // A null id is never the default, so such rows stay in normal weight.
            isDefault = data.getId() != null && data.getId().equals(Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""));
            // Missing or empty data marks payment data still being set up.
            if (data.getData() == null || data.getData().isEmpty()) {
                row.setText(app.getString("payment_in_progress"));
                icon = R.drawable.creditcard;
            } else {
                // The label wins over the holder name when it is set; isNull also rejects the text
                // "null".
                String name = !Utils.isNull(data.getLabel()) ? data.getLabel() : data.getHolderName();
                String number = data.getCardNumber();
                // E.g. label "Work" with number "**** 1234" shows on two lines. Without a number
                // only the name shows, and String.valueOf turns a null name into "null". A number
                // without a name shows alone.
                row.setText(Utils.isNull(number) ? String.valueOf(name) : (Utils.isNull(name) ? number : name + "\n" + number));
                if ("paypal".equals(data.getType())) {
                    icon = R.drawable.paypal;
                } else {
                    // E.g. brand "visa" looks up mipmap ady_card_visa; an unknown brand gives 0
                    // and falls back to the generic card icon.
                    icon = app.getResId(String.format("ady_card_%s", data.getBrand()), "mipmap");
                    if (Utils.isNull(icon)) {
                        icon = R.drawable.creditcard;
                    }
                }
            }
        } else {
            PaymentMethod method = (PaymentMethod) item;
            isDefault = method.getId() != null && method.getId().equals(Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""));
            // The method tag serves both as the translation key for its label and as the choice of
            // its icon.
            row.setText(app.getString(method.getTag()));
            if ("cash_in_cab".equals(method.getTag())) {
                icon = R.drawable.cash;
            } else if ("debitcard_in_cab".equals(method.getTag())) {
                icon = R.drawable.pin;
            } else if ("adyen_ideal_direct".equals(method.getTag())) {
                icon = R.drawable.adyen_ideal;
            } else {
                icon = R.drawable.creditcard;
            }
        }
        // Only a left drawable is set; passing 0 leaves the other sides empty.
        row.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        row.setTypeface(null, isDefault ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }
}
