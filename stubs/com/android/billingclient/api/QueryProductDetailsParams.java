// Stand-in for com.android.billingclient.api.QueryProductDetailsParams (Google Play Billing 5-7), builders only.
// The billing stand-in sends no query, so the values are not kept.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {

    public static final class Product {
        public static final class Builder {
            private Builder() {
            }

            public Builder setProductId(String productId) {
                return this;
            }

            public Builder setProductType(String productType) {
                return this;
            }

            /**
             * Builds with no id or type set, where the real builder throws when either is missing.
             */
            public Product build() {
                return new Product();
            }
        }

        private Product() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder setProductList(List<Product> productList) {
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams();
        }
    }

    private QueryProductDetailsParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
