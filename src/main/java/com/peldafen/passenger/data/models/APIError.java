/*
 * Represents an error reported by the REST backend as an exception, built on the remoting
 * adapter's error type. Fields are filled either one by one through setters or all at once by
 * setError, which maps a key/value error payload onto those setters. Callers test failures with
 * hasCode. The overridden getLocalizedMessage, getStackTrace and toString bring the backend's
 * name, the wrapped cause's trace and the message forward when the error is shown or logged.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.adapters.RestAdapter;
import com.peldafen.passenger.base.Application;

import java.io.IOException;
import java.util.HashMap;

public class APIError extends RestAdapter.Error {

    /**
     * Code value meant to be compared through hasCode, which ignores case.
     */
    public static final String LOGIN_FAILED = "LOGIN_FAILED";
    private String code;
    private HashMap<String, Object> details;
    private String message;
    private String name;
    private String nextPossibility;
    private String stack;
    private Integer status;
    private Integer statusCode;

    public APIError() {
    }

    public String getCode() {
        return this.code;
    }

    public HashMap<String, Object> getDetails() {
        return this.details;
    }

    /**
     * Prefers the backend-supplied name when it is non-empty, and falls back to the exception's
     * own message otherwise.
     */
    public String getLocalizedMessage() {
        if (name != null && name.length() > 0) {
            return name;
        } else {
            return super.getLocalizedMessage();
        }
    }

    public String getMessage() {
        return this.message;
    }

    public String getName() {
        return this.name;
    }

    public String getNextPossibility() {
        return this.nextPossibility;
    }

    public String getStack() {
        return this.stack;
    }

    /**
     * Reports the wrapped cause's trace when there is one, so a logged error points at the
     * underlying failure rather than at where this wrapper was built.
     */
    public StackTraceElement[] getStackTrace() {
        if (getCause() != null && getCause().getStackTrace() != null) {
            return getCause().getStackTrace();
        }
        return super.getStackTrace();
    }

    public Integer getStatus() {
        return this.status;
    }

    public Integer getStatusCode() {
        return this.statusCode;
    }

    /**
     * A null argument gives false, and a null stored code never matches.
     */
    public boolean hasCode(String code) {
        return (code != null && code.equalsIgnoreCase(this.code));
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDetails(HashMap<String, Object> details) {
        this.details = details;
    }

    /**
     * If copying throws, the trace is printed, and fields set before the failure keep their new
     * values.
     */
    public void setError(HashMap<String, Object> error) {
        try {
            BeanUtil.setProperties(this, error, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMessage(String message) {
        // A connection-failure text is replaced with the app's localized string, which needs the
        // shared application instance to exist.
        if (message != null && message.contains("Failed to connect to")) {
            this.message = Application.getSharedInstance().getString("failed_to_connect");
        } else {
            this.message = message;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNextPossibility(String nextPossibility) {
        this.nextPossibility = nextPossibility;
    }

    public void setStack(String stack) {
        this.stack = stack;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        // Joins name and message with no separator, so name "E" and message "m" give "Em", and a
        // null message appears as "null".
        if (name != null && name.length() > 0) {
            return (name + this.message);
        } else {
            return super.toString();
        }
    }


    public APIError(String s, IOException e) {
        super(s, e);
    }
}
