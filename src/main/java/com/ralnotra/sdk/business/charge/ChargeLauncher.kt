/*
 * Runs one in-app purchase. It can first look up the platform product, then ask the server for an
 * order number, check the reply, and start the platform purchase. Each async step registers a
 * listener on EventBus, and the step's id is used to deliver the result back to that listener.
 * lookupProduct answers through manager.dispatchProducts, and the order request answers through
 * EventBus.post. Every failure ends as a Charge lifecycle event carrying an AdStatus code.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.Flow998_ChargeOptions
import com.ralnotra.sdk.business.AdConfig
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.ChargeApi
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.business.PackageInfo
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.logger.ClassLogger
import com.ralnotra.sdk.common.util.ErrorFormatter
import com.ralnotra.sdk.common.util.JsonFields
import com.ralnotra.sdk.common.util.StringUtil
import kotlinx.serialization.json.JsonObject

/**
 * 内购处理类，创建后调用 startCharge 发起购买
 */
internal class ChargeLauncher(private val manager: ChargeManager) {

    companion object {

        private val logger = ClassLogger(ChargeLauncher::class)
    }

    /**
     * 获取产品
     * @param productId 产品id
     * @param callback state: 0=没有产品列表，1=成功，2=产品id错误，非1时 product 为空
     */
    private fun lookupProduct(productId: String, callback: (Int, PlatformProduct?) -> Unit) {
        // 获取产品
        val resultId = EventBus.register { _: Int, data: Map<String, PlatformProduct>?, _ ->
            val result: Pair<Int, PlatformProduct?>
            // A missing map means no product list was returned, which is reported as state 0.
            if (data == null) {
                logger.warn { "getProductLocale,no products=$productId" }
                result = Pair(0, null)
            } else {
                val productLocale = data[productId]
                // The list arrived but lacks this id, which is state 2 (a wrong product id).
                if (productLocale == null) {
                    logger.warn { "getProductLocale,no product=$productId" }
                    result = Pair(2, null)
                } else {
                    result = Pair(1, productLocale)
                }
            }
            callback(result.first, result.second)
        }
        // Passing resultId lets the manager's answer reach the listener registered above.
        manager.dispatchProducts(listOf(productId), 2, resultId)
    }

    fun startCharge(options: Flow998_ChargeOptions) {
        logger.info { "HandlerCharge start" }
        val productId = options.productId
        // An empty productId skips the lookup, so requestOrder can then only continue if
        // gameProductId is set.
        if (productId.isNotEmpty()) {
            // 获取产品
            lookupProduct(productId) { state, product ->
                if (state == 0) {
                    // Only state 0 stops here. On state 2 a null product still goes on to
                    // requestOrder, which proceeds only when gameProductId is non-empty.
                    EventBus.post(LifecycleEvent.Charge.ordinal, 0, AdStatus.ChargeProductFail.ordinal)
                } else {
                    requestOrder(product, options)
                }
            }
        } else {
            // 不用获取product
            requestOrder(null, options)
        }
    }

    /**
     * 申请订单号
     */
    private fun requestOrder(
        product: PlatformProduct?, options: Flow998_ChargeOptions,
    ) {
        val gameProductId = options.gameProductId
        // For example, productId "" with gameProductId null fails here with ChargeProductError.
        if (product == null && gameProductId.isNullOrEmpty()) {
            logger.warn { "requestOrder,product null && gameProductId empty" }
            EventBus.post(LifecycleEvent.Charge.ordinal, 0, AdStatus.ChargeProductError.ordinal)
            return
        }
        val chargeTag = manager.platform.chargeTag

        var productExt = manager.platform.buildPayParams(product, options)
        // The server order is skipped only when the product is known and neither options nor the
        // helper supply extension data.
        if (product != null && !options.hasExt() && productExt == null) {
            // 无需申请订单号直接购买
            manager.platform.launchPurchase(product, null, null)
            return
        }
        val resultId = EventBus.register { _: Int, orderData: Data?, _ ->
            if (orderData == null) {
                logger.warn { "requestOrder,fail" }
                EventBus.post(LifecycleEvent.Charge.ordinal, 0, AdStatus.ChargeOrderFail.ordinal)
            } else {
                val productId =  orderData.productId
                // An empty server product id, or one equal to the looked-up product's id, keeps
                // the current product. With a null product the match can only come from an empty
                // id, and that ends in ChargeProductError.
                if (productId.isNullOrEmpty() || productId == product?.id) {
                    if (product != null) {
                        manager.productStore.saveProductType(product.id, orderData.productType)
                        manager.platform.launchPurchase(product, orderData.orderSn, orderData.extra)
                    } else {
                        EventBus.post(LifecycleEvent.Charge.ordinal, 0, AdStatus.ChargeProductError.ordinal)
                    }
                } else {
                    // 服务器指定了不同的productId
                    this.lookupProduct(productId) { state, serverProduct ->
                        if (serverProduct == null) {
                            // State 2 becomes ChargeProductError; a missing list (state 0) becomes
                            // ChargeProductFail.
                            EventBus.post(LifecycleEvent.Charge.ordinal, 0, (if(state == 2) AdStatus.ChargeProductError else AdStatus.ChargeProductFail).ordinal)
                        } else {
                            manager.productStore.saveProductType(serverProduct.id, orderData.productType)
                            manager.platform.launchPurchase(serverProduct, orderData.orderSn, orderData.extra)
                        }
                    }
                }
            }
        }
        // When product is null, the product fields are sent as null. "package" is built as comma,
        // packageCode, comma, roleLevel (default 0), e.g. ",abc,5".
        val extra = mutableMapOf<String, Any?>(
            "money" to product?.price,
            "currency" to product?.currency,
            "product_name" to product?.name,
            "product_id" to product?.id,
            StringUtil.decode("UbrnPSJXHX4=") to manager.platform.responseId,
            "ext" to options.ext,
            "role_id" to options.roleId,
            "role_name" to options.roleName,
            "server_id" to options.serverId,
            "game_product_id" to options.gameProductId,
            "package" to PackageInfo("," + AdConfig.appInfo().packageCode() + "," + (options.roleLevel ?: 0L)),
        )
        // productExt entries are added last, so they overwrite any same-named keys above.
        if (!productExt.isNullOrEmpty()) {
            extra.putAll(productExt)
        }
        ChargeApi.post(
            HttpRequest("POST", AdConfig.buildUrl(chargeTag, "/sdk/api/request")),
            extra, 5
        ) { error, response, postExtra ->
            if (error != null) {
                // A transport error delivers null, which the listener turns into ChargeOrderFail.
                EventBus.post(resultId, null)
            } else try {
                // A missing response or body throws here, and the catch below reports it.
                val content = response!!.json()!!
                val contentMap = JsonFields.getJsonObject(content, "content") ?: throw Exception("content empty")
                val data = JsonFields.getString(contentMap, "data") ?: throw Exception("content[data] empty")
                // data must split into at least three parts: order number, numeric product type,
                // and a time value. For example, ["SN1","2","123"] passes only if
                // postExtra["time"] is "123".
                val dataParts = ChargeApi.splitData(data)
                if (dataParts.size < 3) {
                    throw Exception("content[data] invalid=$data")
                }
                val orderSn = dataParts[0]
                val productType = dataParts[1].toIntOrNull() ?: throw Exception("content[data]productType invalid=$data")
                // The reply is rejected unless its third part equals the time value that came back
                // in postExtra for this post.
                if (dataParts[2] != postExtra["time"]) throw Exception("content[data]time invalid=$data")
                EventBus.post(resultId,
                    Data(productType, orderSn, JsonFields.getJsonObject(contentMap, "extra"), JsonFields.getString(contentMap, "product_id")),
                )
            } catch (e: Throwable) {
                // Every parse or validation failure is reported, then becomes a null result, so
                // the purchase ends with ChargeOrderFail.
                ErrorReporter.report(ErrorFormatter.format(e, "HandlerCharge_requestOrder_error"))
                EventBus.post(resultId, null)
            }
        }
    }

    /**
     * Order details passed from the HTTP callback to the order listener. A non-empty productId
     * here can redirect the purchase to a different product.
     */
    data class Data(val productType: Int, val orderSn: String?, val extra: JsonObject?, val productId: String?)
}
