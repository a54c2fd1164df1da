package jp.garrerix.oshilove;

import android.content.Context;

// Chooses the analytics and the store the app runs with.
class AvgBuilder {
    static TAnalyticsBase createAnalytics(Context context) {
        return new TAnalyticsFirebase(context);
    }

    // StoreType 1 is the store build
    static TBillingBase createBilling(Avg avg, int storeType) {
        if (storeType == 1) {
            return new TBillingGoogle(avg);
        }
        // Every store type other than 1 gets the plain TBillingBase.
        return new TBillingBase();
    }
}
