// Stand-in for com.android.billingclient.api.ConsumeParams (Google Play Billing), builder only.
// The billing stand-in sends nothing, so the value is not kept.
package com.android.billingclient.api;

public final class ConsumeParams {

    public static final class Builder {
        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams();
        }
    }

    private ConsumeParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
