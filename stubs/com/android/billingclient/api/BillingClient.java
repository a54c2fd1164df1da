// Stand-in for Google Play's billing client (not served by Maven Central): the constants the app reads.
package com.android.billingclient.api;

public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int ERROR = 6;
    }
}
