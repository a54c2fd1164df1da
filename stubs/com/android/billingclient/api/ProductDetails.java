// Stand-in for Google Play's billing client: a product the store offers, with its price.
package com.android.billingclient.api;

public class ProductDetails {
    final String productId;
    final String price;

    /**
     * Play's ProductDetails has no public constructor, and this one keeps the price with no
     * getter.
     */
    public ProductDetails(String productId, String price) {
        this.productId = productId;
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }
}
