/*
 * Describes a payment method with a tag, library name, fallback label and transaction cost
 * figures, and resolves its display label from the app's string resources.
 */
package com.peldafen.passenger.data.models;

import android.content.Context;

import com.galdano.android.remoting.Transient;
import com.peldafen.passenger.base.Application;

public class PaymentMethod extends Model {

    private String label;
    private String library;
    private String tag;
    private Long transactionCosts;
    private Long transactionPercentage;

    /**
     * Looks up a string resource whose name is the lower-cased tag, so tag "CARD" resolves the
     * resource "card". A null tag, or a name with no matching resource, makes the lookup throw,
     * and the stored label is returned instead.
     */
    public String getLabel() {
        try {
            Context context = Application.getSharedInstance().getApplicationContext();

            return context.getString(context.getResources().getIdentifier(this.tag.toLowerCase(), "string", context.getPackageName()));
        } catch (Exception e) {

            return label;
        }
    }

    public String getLibrary() {
        return library;
    }

    public String getTag() {
        return tag;
    }

    @Transient
    public Long getTransactionCosts() {
        return transactionCosts;
    }

    @Transient
    public Long getTransactionPercentage() {
        return transactionPercentage;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLibrary(String library) {
        this.library = library;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Transient
    public void setTransactionCosts(Long transactionCosts) {
        this.transactionCosts = transactionCosts;
    }

    @Transient
    public void setTransactionPercentage(Long transactionPercentage) {
        this.transactionPercentage = transactionPercentage;
    }

}
