/*
 * Holds the display and pricing data for one vehicle category: icon, tag, passenger and suitcase
 * limits, amounts, ETA and ETP, availability and suppliers. Its setters take loosely typed input,
 * such as strings, Integers and raw lists of maps, and convert it to the stored types. It can be
 * passed between Android components as a Parcelable, but only some of its fields are written to
 * and read from the parcel.
 */
package com.peldafen.passenger.data.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.Transient;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;

public class VehicleType extends Model implements Parcelable  {

    private String icon;
    private String tag;
    private int minPeople;
    private String maxPeople;
    private String maxSuitcases;
    private Long defaultAmount;
    private String eta;
    private DateTime etp;
    private String availability;
    private Long amount;
    private boolean fixedAmount;
    private boolean alternative;
    private ArrayList<Supplier> supplier;

    public String getAvailability() {
        return availability;
    }

    public Long getAmount() {
        return amount;
    }

    public Long getDefaultAmount() {
        return defaultAmount;
    }

    public String getEta() {
        return eta;
    }

    public DateTime getEtp() {
        return etp;
    }

    public String getIcon() {
        // A non-empty icon is returned lower-cased, so "Sedan" comes back as "sedan". A null or
        // empty icon is returned unchanged.
        if (!TextUtils.isEmpty(icon)) {
            return icon.toLowerCase();
        } else {
            return icon;
        }
    }

    public String getMaxPeople() {
        return maxPeople;
    }

    public String getMaxSuitcases() {
        return maxSuitcases;
    }

    public int getMinPeople() {
        return minPeople;
    }

    public ArrayList<Supplier> getSupplier() {
        return supplier;
    }

    public String getTag() {
        return tag;
    }

    public boolean isFixedAmount() {
        return fixedAmount;
    }

    @Transient
    public boolean isAlternative() {
        return alternative;
    }

    @Transient
    public void setAlternative(boolean alternative) {
        this.alternative = alternative;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Despite its name, this setter writes the icon field, not a separate name.
     */
    public void setName(String icon) {
        this.icon = icon;
    }

    public void setMinPeople(int minPeople) {
        this.minPeople = minPeople;
    }

    public void setMaxPeople(String maxPeople) {
        this.maxPeople = maxPeople;
    }

    public void setMaxSuitcases(String maxSuitcases) {
        this.maxSuitcases = maxSuitcases;
    }

    /**
     * Writes the same tag field as setTag.
     */
    public void setDescription(String tag) {
        this.tag = tag;
    }

    public void setAvailability(String availability) {
        this.availability = availability;
    }

    /**
     * Widens the Integer to the stored Long, so a null argument throws NullPointerException from
     * longValue.
     */
    public void setDefaultAmount(Integer defaultAmount) {
        this.defaultAmount = defaultAmount.longValue();
    }

    public void setAmount(Integer amount) {
        this.amount = amount.longValue();
    }

    public void setEta(String eta) {
        this.eta = eta;
    }

    /**
     * Joda's DateTime.parse reads an ISO-8601 string and throws on text it cannot parse.
     */
    public void setEtp(String etp) {
        this.etp = DateTime.parse(etp);
    }

    public void setEtp(DateTime etp) {
        this.etp = etp;
    }

    public void setFixedAmount(String fixedAmount) {
        // Boolean.parseBoolean gives true only for "true" in any letter case; null, "1" or "yes"
        // all give false.
        this.fixedAmount = Boolean.parseBoolean(fixedAmount);
    }

    /**
     * Appends to the existing list rather than replacing it, and creates the list on first use.
     * Map entries are converted to Supplier through BeanUtil.objectFromMap, Supplier entries are
     * added as they are, and nulls or other types are skipped. For example, [map, null, supplier]
     * adds two suppliers.
     */
    @SuppressWarnings(value="unchecked")
    public void setSupplier(ArrayList supplierList) {
        if (supplier == null) {
            supplier = new ArrayList<>();
        }

        for (int i = 0; i < supplierList.size(); i++) {
            if (supplierList.get(i) != null && supplierList.get(i) instanceof HashMap) {
                supplier.add(BeanUtil.objectFromMap((HashMap<String,
                        Object>) supplierList.get(i), Supplier.class));
            } else if (supplierList.get(i) != null && supplierList.get(i) instanceof Supplier) {
                supplier.add((Supplier) supplierList.get(i));
            }
        }
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setFixedAmount(boolean fixedAmount) {
        this.fixedAmount = fixedAmount;
    }

    public VehicleType() {
    }

    /**
     * Reads only icon, tag, maxPeople, eta and fixedAmount, in exactly the order writeToParcel
     * writes them. Every other field keeps its default value.
     */
    protected VehicleType(Parcel in) {
        icon = in.readString();
        tag = in.readString();
        maxPeople = in.readString();
        eta = in.readString();
        fixedAmount = in.readByte() != 0;
    }

    public static final Creator<VehicleType> CREATOR = new Creator<VehicleType>() {
        @Override
        public VehicleType createFromParcel(Parcel in) {
            return new VehicleType(in);
        }

        @Override
        public VehicleType[] newArray(int size) {
            return new VehicleType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(icon);
        dest.writeString(tag);
        dest.writeString(maxPeople);
        dest.writeString(eta);
        // The boolean is stored as byte 1 or 0, and the constructor reads any non-zero byte back
        // as true.
        dest.writeByte((byte) (fixedAmount ? 1 : 0));
    }
}
