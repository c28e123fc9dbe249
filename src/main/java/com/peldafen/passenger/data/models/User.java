/*
 * Extends the library's user model with the passenger's profile: names, contact data, social login
 * ids and tokens, language, type, and the blocked and phone-verified flags. The class is also
 * Serializable. Remote actions take two routes: getActiveRide and verifyPhone delegate to the
 * attached UserManager.UserRepository, while validateSmsToken calls the model's remote "validate"
 * method directly. First and last name each have two accessor pairs that share one field.
 */
package com.peldafen.passenger.data.models;

import android.text.TextUtils;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.Transient;
import com.galdano.android.remoting.adapters.Adapter;
import com.peldafen.passenger.data.managers.UserManager;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class User extends com.galdano.android.loopback.User implements Serializable {

    private String                      addressId;
    private String                      email;
    private String                      facebookId;
    private String                      facebookToken;
    private String                      fname;
    private String                      googleId;
    private String                      googleToken;
    private String                      language;
    private String                      lname;
    private String                      password;
    private String                      phone;
    private boolean                     phoneVerified;
    private String                      type;
    private boolean                     blocked = false;

    public User() {

    }

    /**
     * Sets each field through its setter. Nothing is validated, so any argument may be null.
     */
    public User(String firstName, String lastName, String email, String phone) {
        setLname(lastName);
        setFname(firstName);
        setEmail(email);
        setPhoneNumber(phone);
    }

    /**
     * Works only when the attached repository is a UserManager.UserRepository. Otherwise the
     * method returns without ever calling the callback, unlike verifyPhone, which throws. The id
     * is cast to String, so an id of any other type fails with ClassCastException.
     */
    @Transient
    public void getActiveRide(final ObjectCallback<Ride> callback) {
        if (getRepository() != null && getRepository() instanceof UserManager.UserRepository) {
            ((UserManager.UserRepository)getRepository()).getActiveRide((String) getId(), new ObjectCallback<Ride>() {
                @Override
                public void onError(Throwable throwable) {
                    callback.onError(throwable);
                }

                @Override
                public void onSuccess(Ride ride) {
                    callback.onSuccess(ride);
                }
            });
        }
    }

    public String getAddressId() {
        return addressId;
    }

    @Override
    public String getEmail() {
        return email;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    /**
     * Alias of getFname; both read fname. setFirstName and setFname likewise write the same field,
     * and the same pairing holds for the last-name accessors.
     */
    @Transient
    public String getFirstName() {
        return fname;
    }

    public String getFname() {
        return fname;
    }

    /**
     * Joins the non-empty parts with one space. fname "X" and lname "Y" give "X Y", and a null or
     * empty lname gives "X". When both are null or empty the result is null rather than an empty
     * string.
     */
    @Transient
    public String getFullName() {
        if (TextUtils.isEmpty(lname) && TextUtils.isEmpty(fname)) {
            return null;
        } else if (TextUtils.isEmpty(lname) && !TextUtils.isEmpty(fname)) {
            return fname;
        } else if (!TextUtils.isEmpty(lname) && TextUtils.isEmpty(fname)) {
            return lname;
        } else {
            return fname + " " + lname;
        }
    }

    public String getGoogleId() {
        return googleId;
    }

    public String getGoogleToken() {
        return googleToken;
    }

    public String getLanguage() {
        return language;
    }

    @Transient
    public String getLastName() {
        return lname;
    }

    public String getLname() {
        return lname;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public String getPhoneNumber() {
        return phone;
    }

    public String getType() {
        return type;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isPhoneVerified() {
        return phoneVerified;
    }

    public void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    @Override
    public void setEmail(String email) {
        this.email = email;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    @Transient
    public void setFirstName(String firstName) {
        this.fname = firstName;
    }

    public void setFname(String firstName) {
        this.fname = firstName;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public void setGoogleToken(String googleToken) {
        this.googleToken = googleToken;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    @Transient
    public void setLastName(String lastName) {
        this.lname = lastName;
    }

    public void setLname(String lastName) {
        this.lname = lastName;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phone = phoneNumber;
    }

    public void setPhoneVerified(boolean phoneVerified) {
        this.phoneVerified = phoneVerified;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Sends the SMS token to the remote "validate" method. The response body is discarded; only
     * success or failure reaches the callback.
     */
    public void validateSmsToken(String smsToken, final VoidCallback callback) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("smsToken", smsToken);
        invokeMethod("validate", args, new Adapter.JsonObjectCallback() {
            @Override
            public void onError(Throwable throwable) {
                callback.onError(throwable);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                callback.onSuccess();
            }
        });
    }

    @Transient
    public void setName(String firstName, String lastName) {
        // Intentionally does nothing
    }

    /**
     * Requires a UserManager.UserRepository. Without one it throws IllegalStateException at once
     * instead of reporting through the callback. The id is passed as String.valueOf(getId()), so
     * an id of another type is converted rather than cast.
     */
    @Transient
    public void verifyPhone(String smsToken, final ObjectCallback<User> callback) {
        if (getRepository() != null && getRepository() instanceof UserManager.UserRepository) {
            ((UserManager.UserRepository)getRepository()).verifyPhone(String.valueOf(getId()), smsToken, callback);
        } else {
            throw new IllegalStateException("getRepository() is null or not an instance of UserManager.UserRepository");
        }
    }

}
