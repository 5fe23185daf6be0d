// Stands in for Google Play Billing (not served here): the parameter objects its callers build.
package com.android.billingclient.api

/**
 * Each builder here keeps what it is given and build() never throws, so blank ids, blank types and
 * empty product lists pass through, where the library's builders reject a missing product id or
 * type and an empty product list.
 */
class QueryProductDetailsParams private constructor(val products: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var id = ""
            private var type = ""
            fun setProductId(id: String) = apply { this.id = id }
            fun setProductType(type: String) = apply { this.type = type }
            fun build() = Product(id, type)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var list: List<Product> = emptyList()
        fun setProductList(list: List<Product>) = apply { this.list = list }
        fun build() = QueryProductDetailsParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class SkuDetailsParams private constructor(val type: String, val skus: List<String>) {
    class Builder internal constructor() {
        private var type = ""
        private var skus: List<String> = emptyList()
        fun setType(type: String) = apply { this.type = type }
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun build() = SkuDetailsParams(type, skus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var type = ""
        fun setProductType(type: String) = apply { this.type = type }
        fun build() = QueryPurchasesParams(type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchaseHistoryParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var type = ""
        fun setProductType(type: String) = apply { this.type = type }
        fun build() = QueryPurchaseHistoryParams(type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = ConsumeParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** What a purchase flow was asked for; a test's purchase hook reads it to build its purchase. */
class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val skuDetails: SkuDetails?,
    val obfuscatedAccountId: String?,
    val obfuscatedProfileId: String?,
) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails?) {
        class Builder internal constructor() {
            private var details: ProductDetails? = null
            fun setProductDetails(details: ProductDetails) = apply { this.details = details }
            /**
             * The offer token is dropped here, so a flow never records which subscription offer
             * was chosen, while the library keeps it and requires it for subscriptions.
             */
            fun setOfferToken(token: String) = this
            fun build() = ProductDetailsParams(details)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var list: List<ProductDetailsParams> = emptyList()
        private var sku: SkuDetails? = null
        private var accountId: String? = null
        private var profileId: String? = null
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun setSkuDetails(sku: SkuDetails) = apply { this.sku = sku }
        /**
         * The personalized flag is dropped as well.
         */
        fun setIsOfferPersonalized(personalized: Boolean) = this
        fun setObfuscatedAccountId(id: String) = apply { accountId = id }
        fun setObfuscatedProfileId(id: String) = apply { profileId = id }
        fun build() = BillingFlowParams(list, sku, accountId, profileId)
    }

    /** The product the flow sells. */
    val productId: String? get() = productDetailsParamsList.firstOrNull()?.productDetails?.productId ?: skuDetails?.sku

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
