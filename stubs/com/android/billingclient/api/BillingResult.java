// Stand-in for Google Play's billing client: the result code of a store request.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    /**
     * Play's BillingResult has no public constructor and is built with newBuilder().
     */
    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
