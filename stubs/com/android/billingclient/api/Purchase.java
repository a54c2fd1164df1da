// Stand-in for Google Play's billing client: a bought product.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String productId;

    /**
     * Play's Purchase is built from purchase JSON and a signature, but this one is built from a
     * single id.
     */
    public Purchase(String productId) {
        this.productId = productId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }
}
