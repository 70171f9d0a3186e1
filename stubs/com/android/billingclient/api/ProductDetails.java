// Stand-in for com.android.billingclient.api.ProductDetails (Google Play Billing 5-7), the getters Market reads.
// The billing stand-in answers every product query with "unavailable", so nothing creates one.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class ProductDetails {

    public static final class OneTimePurchaseOfferDetails {
        private OneTimePurchaseOfferDetails() {
        }

        public String getFormattedPrice() {
            return null;
        }

        public String getPriceCurrencyCode() {
            return null;
        }
    }

    public static final class PricingPhase {
        private PricingPhase() {
        }

        public String getFormattedPrice() {
            return null;
        }

        public String getPriceCurrencyCode() {
            return null;
        }
    }

    public static final class PricingPhases {
        private PricingPhases() {
        }

        /**
         * An empty list here, where a real subscription offer has at least one pricing phase.
         */
        public List<PricingPhase> getPricingPhaseList() {
            return Collections.emptyList();
        }
    }

    public static final class SubscriptionOfferDetails {
        private SubscriptionOfferDetails() {
        }

        public String getOfferId() {
            return null;
        }

        public List<String> getOfferTags() {
            return Collections.emptyList();
        }

        public String getOfferToken() {
            return null;
        }

        public String getBasePlanId() {
            return null;
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }
    }

    private ProductDetails() {
    }

    /**
     * These give null here, where the real class fills the id, type and description from Play's
     * answer.
     */
    public String getProductId() {
        return null;
    }

    public String getProductType() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return null;
    }
}
