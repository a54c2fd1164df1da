/*
 * Connects the app's item table to Google Play Billing through BillingManager. create builds the
 * manager once, and its listener marks purchased items, saves them and refreshes the billing list.
 * getDetails asks for product details and copies prices into matching items, and purchase starts
 * the purchase flow. isCreate and isDetails are set before each request and cleared in its
 * callback, so callers poll isBusy and then read the response code. getPay runs create and, once
 * purchases arrive, drops the manager so a later create builds a new one.
 */
package jp.garrerix.oshilove;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import ext.billing.library.BillingManager;

import java.util.List;

/**
 * ストア Google側の処理
 *
 */
public class TBillingGoogle extends TBillingBase {
    private Avg avg;
    private BillingManager mBilling;
    /**
     * Last response code of a product-details query, overwritten with ERROR when an OK reply lists
     * no products.
     */
    int responseCode;
    private boolean isCreate;
    private boolean isDetails;
    private boolean isPay;

    TBillingGoogle(Avg avg){
        super();
        this.avg = avg;
        isCreate = false;
        isDetails = false;
        isPay = false;
    }

    @Override
    public void create(){
        // Skipped when a manager exists, so isCreate is set only for a new manager and stays true
        // until onPurchasesUpdated runs.
        if(mBilling == null) {
            isCreate = true;
            mBilling = new BillingManager(avg, avg.tBillingItem.getKey(), false, new BillingManager.BillingUpdatesListener() {
                @Override
                public void onBillingClientSetupFinished() {
                    //対応無し
                }

                @Override
                public void onPurchasesUpdated(List<Purchase> purchaseList) {
                    // Becomes true if any setPurchased call returns true and is passed to the list
                    // update; the item table is saved after each purchase.
                    boolean rebuild = false;
                    for(Purchase purchase : purchaseList) {
                        // Only the first product of each purchase is used to find the item.
                        String sku = purchase.getProducts().get(0);
                        TBillingItem.Item item = avg.tBillingItem.getItemId(sku);

                        rebuild |= avg.tBillingItem.setPurchased(item.itemId);
                        avg.tBillingItem.save();
                    }
                    isCreate = false;
                    if(avg.tBillingList != null) {
                        avg.tBillingList.update(rebuild);
                    }
                    // After a getPay request the manager is dropped once purchases are reported,
                    // so the next create starts over.
                    if(isPay){
                        clean();
                        isPay = false;
                    }
                }

                @Override
                public void onCancelled() {
                    if(avg.tBillingList != null) {
                        avg.tBillingList.cancelled();
                    }
                }

                @Override
                public void onError() {
                    if(avg.tBillingList != null) {
                        avg.tBillingList.error();
                    }
                }

                @Override
                public void onConsumeFinished(String token, BillingResult result) {
                    //何もしない
                }
            });
        }
    }

    @Override
    public void getDetails(){
        if(mBilling != null) {
            isDetails = true;
            List<String> SKU_ITEMS_LIST = avg.tBillingItem.getContentsIdList();
            mBilling.queryProductDetailsAsync(BillingClient.ProductType.INAPP, SKU_ITEMS_LIST, (billingResult, mSkuDetailsList) -> {
                // Assigning inside the test keeps the code for getResponseCode and isResponseOk
                // even when it is not OK.
                if ((responseCode = billingResult.getResponseCode()) == BillingClient.BillingResponseCode.OK) {
                    if (mSkuDetailsList != null && mSkuDetailsList.size() > 0) {
                        for (ProductDetails details : mSkuDetailsList) {
                            String sku = mBilling.getSku(details);
                            TBillingItem.Item item = avg.tBillingItem.getItemId(sku);
                            // Products with no matching item are skipped; matches get their price
                            // and productDetailsFlag set.
                            if (item != null) {
                                item.price = mBilling.getPrice(details);
                                item.productDetailsFlag = true;
                            }
                        }
                    } else {
                        responseCode = BillingClient.BillingResponseCode.ERROR;
                    }
                }
                // Cleared on every reply, OK or not, so isBusy can turn false.
                isDetails = false;
            });
        }
    }

    @Override
    public void purchase(String itemId){
        // Maps the app's item id to the store's contents id before starting the flow; create must
        // have built the manager first.
        String contentsId = avg.tBillingItem.getContentsId(itemId);
        mBilling.initiatePurchaseFlow(contentsId);
    }

    @Override
    public void getPay(){
        isPay = true;
        create();
    }

    @Override
    public void clean(){
        mBilling = null;
    }

    public void destroy(){
        //なにもしない
    }

    @Override
    public int getResponseCode(){
        return responseCode;
    }

    @Override
    public boolean isBusy() {
        return isCreate || isDetails;
    }

    @Override
    public boolean isResponseOk(){
        return responseCode == BillingClient.BillingResponseCode.OK;
    }
}
