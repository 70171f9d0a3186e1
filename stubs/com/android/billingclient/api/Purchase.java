// Stand-in for com.android.billingclient.api.Purchase (Google Play Billing), the getters Market reads.
// The billing stand-in never hands one out, so nothing can create it and it owns no product.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private Purchase() {
    }

    public List<String> getProducts() {
        return Collections.emptyList();
    }

    /** 0 is the billing library's "unspecified" state: never PURCHASED. */
    public int getPurchaseState() {
        return 0;
    }

    public boolean isAcknowledged() {
        return false;
    }

    public String getPurchaseToken() {
        return null;
    }

    public long getPurchaseTime() {
        return 0L;
    }

    public String getPackageName() {
        return null;
    }
}
