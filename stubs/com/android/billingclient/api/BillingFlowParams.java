// Stand-in for Google Play Billing (com.android.billingclient:billing): what a purchase flow
// would sell.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    final List<String> productIds;

    private BillingFlowParams(List<String> productIds) {
        this.productIds = productIds;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<String> productIds = new ArrayList<>();

        private Builder() {
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            for (ProductDetailsParams params : list) {
                productIds.add(params.productId);
            }
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(productIds);
        }
    }

    public static final class ProductDetailsParams {
        private final String productId;

        private ProductDetailsParams(String productId) {
            this.productId = productId;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private String productId;

            private Builder() {
            }

            public Builder setProductDetails(ProductDetails productDetails) {
                productId = productDetails.getProductId();
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(productId);
            }
        }
    }
}
