// Stand-in for com.android.billingclient.api.QueryPurchasesParams (Google Play Billing), builder only.
// The billing stand-in sends nothing, so the value is not kept.
package com.android.billingclient.api;

public final class QueryPurchasesParams {

    public static final class Builder {
        private Builder() {
        }

        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }

    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
