/*
 * Wraps a push notification's Bundle and pulls its title, message, type, ride id and active flag
 * into final fields. It is Parcelable, so it can be passed between Android components and rebuilt
 * unchanged, including the original bundle. Instances built from a Bundle always have a null
 * action; only the Parcel constructor can restore a non-null one.
 */
package com.peldafen.passenger.events;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class PushNotificationEvent implements Parcelable {
    private final String title;
    private final String message;
    private final String type;
    private final String rideId;
    /**
     * Keeps the whole bundle so that receivers can read keys this class does not extract.
     */
    private final Bundle originalPushNotification;
    private final String action;
    private final boolean rideActive;

    public PushNotificationEvent(Bundle originalPushNotification) {
        this.originalPushNotification = originalPushNotification;

        // Each value is read with getString, so a missing key, or a value stored under a
        // non-String type, yields null.
        title = originalPushNotification.getString("title");
        message = originalPushNotification.getString("message");
        type = originalPushNotification.getString("type");
        rideId = originalPushNotification.getString("rideId");
        // The "active" extra must be the string "true" in any letter case; a missing key or any
        // other text makes the ride inactive.
        rideActive = Boolean.parseBoolean(originalPushNotification.getString("active"));

        this.action = null;
    }

    /**
     * indicates whether a dialog should be displayed when the event is processed
     * @return always true
     */
    public boolean shouldShowDialog() {
        return true;
    }

    public String getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }

    public Bundle getOriginalPushNotification() {
        return originalPushNotification;
    }

    public String getRideId() {
        return rideId;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public boolean isRideActive() {
        return rideActive;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them (bundle, four strings,
     * action, then a byte); reordering either method would shift values into the wrong fields.
     */
    protected PushNotificationEvent(Parcel in) {
        originalPushNotification = in.readBundle();
        title = in.readString();
        message = in.readString();
        type = in.readString();
        rideId = in.readString();
        this.action  = in.readString();
        // Any non-zero byte reads back as true, matching the 1 or 0 written in writeToParcel.
        rideActive = in.readByte() != 0;
    }

    public static final Creator<PushNotificationEvent> CREATOR = new Creator<PushNotificationEvent>() {
        @Override
        public PushNotificationEvent createFromParcel(Parcel in) {
            return new PushNotificationEvent(in);
        }

        @Override
        public PushNotificationEvent[] newArray(int size) {
            return new PushNotificationEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(originalPushNotification);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(type);
        dest.writeString(rideId);
        dest.writeString(action);
        dest.writeByte((byte) (rideActive ? 1 : 0));
    }
}
