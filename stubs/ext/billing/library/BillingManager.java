// Stand-in for the store's billing library (the store is not rebuilt here). It answers unpaid:
// an empty purchase list once created, every product asked for with a price, and a purchase
// request as cancelled. Only a test's own call to reportPurchase reports a purchase.
package ext.billing.library;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingManager {
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(List<Purchase> purchases);

        void onCancelled();

        void onError();

        void onConsumeFinished(String token, BillingResult result);
    }

    static final String PRICE = "¥480";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BillingUpdatesListener listener;

    public BillingManager(Activity activity, String key, boolean debug, BillingUpdatesListener listener) {
        this.listener = listener;
        handler.post(() -> {
            listener.onBillingClientSetupFinished();
            listener.onPurchasesUpdated(new ArrayList<>());
        });
    }

    public void queryProductDetailsAsync(String productType, List<String> productIds, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (String id : productIds) {
            details.add(new ProductDetails(id, PRICE));
        }
        handler.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingClient.BillingResponseCode.OK), details));
    }

    public String getSku(ProductDetails details) {
        return details.getProductId();
    }

    public String getPrice(ProductDetails details) {
        return PRICE;
    }

    public void initiatePurchaseFlow(String productId) {
        handler.post(listener::onCancelled);
    }

    // For tests only: the store reports that productId was bought.
    public void reportPurchase(String productId) {
        listener.onPurchasesUpdated(Collections.singletonList(new Purchase(productId)));
    }
}
