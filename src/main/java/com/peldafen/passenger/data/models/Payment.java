/*
 * Payment record linked to an order, a user and a company, holding the chosen method, the payment
 * data used and a provider callback payload. The method and the used payment data can be set from
 * raw maps, which BeanUtil converts. authorize and process go to the payment repository of the
 * default Backend, whichever repository loaded this payment. capture needs this payment's own
 * repository to be a PaymentManager.PaymentRepository. Results arrive through ObjectCallback.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.Transient;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.managers.PaymentManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Payment extends Model {
    /**
     * Raw key/value payload, kept as received without conversion.
     */
    private HashMap<String, Object> adyenCallback;
    /**
     * Amount kept as text; nothing here parses it.
     */
    private String amount;
    private String companyId;
    private Date created;
    private String foreignId;
    private String orderId;
    private String paymentDataId;
    private PaymentMethod paymentMethod;
    private String paymentMethodId;
    private Date processingDate;
    private String status;
    private PaymentData usedPaymentData;
    private String userId;

    public HashMap<String, Object> getAdyenCallback() {
        return adyenCallback;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * Overrides Model's fixed value with this payment's own field.
     */
    @Transient
    public String getCompanyId() {
        return companyId;
    }

    public Date getCreated() {
        return created;
    }

    public String getForeignId() {
        return foreignId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPaymentDataId() {
        return paymentDataId;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public Date getProcessingDate() {
        return processingDate;
    }

    public String getStatus() {
        return status;
    }

    public PaymentData getUsedPaymentData() {
        return usedPaymentData;
    }

    public String getUserId() {
        return userId;
    }

    public void setAdyenCallback(HashMap<String, Object> adyenCallback) {
        this.adyenCallback = adyenCallback;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setForeignId(String foreignId) {
        this.foreignId = foreignId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPaymentDataId(String paymentDataId) {
        this.paymentDataId = paymentDataId;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public void setProcessingDate(Date processingDate) {
        this.processingDate = processingDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUsedPaymentData(PaymentData usedPaymentData) {
        this.usedPaymentData = usedPaymentData;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Map overloads for nested data; the converted object replaces any earlier one.
     */
    public void setPaymentMethod(Map<String, Object> m) {
        this.paymentMethod = BeanUtil.objectFromMap(m, PaymentMethod.class);
    }

    public void setUsedPaymentData(Map<String, Object> m) {
        this.usedPaymentData = BeanUtil.objectFromMap(m, PaymentData.class);
    }

    @Transient
    public void authorize(String authorization, final ObjectCallback<Payment> callback) {
        Backend.getDefault().getPaymentManager().getPaymentRepository().authorize(authorization, callback);

    }

    @Transient
    public void capture(String captureMessage, final ObjectCallback<Payment> callback) {
        // The guard runs before the cast, so a missing or foreign repository throws
        // IllegalStateException to the caller instead of reaching the callback.
        if (getRepository() == null || !(getRepository() instanceof PaymentManager.PaymentRepository)) {
            throw new IllegalStateException("getRepository() is null or not an instance of PaymentManager.PaymentRepository");
        }

        ((PaymentManager.PaymentRepository) getRepository()).capture(captureMessage, callback);
    }

    @Transient
    public void process(String companyId, final ObjectCallback<Payment> callback) {
        Backend.getDefault().getPaymentManager().getPaymentRepository().process(companyId, callback);
    }
}
