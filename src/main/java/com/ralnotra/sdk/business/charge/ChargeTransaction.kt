/*
 * Base type for a purchase transaction that holds an atomic status code and an atomic uid/version
 * pair. Status 1 means pending, 2 success and 3 failed. applyResult fills both the status and the
 * version pair from a ChargeResult. saveVersion persists that version under a key built from the
 * uid and product id, then calls complete. filterPreVerify reads the stored version back and
 * compares it with the channel string.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.business.StorageWriter
import com.ralnotra.sdk.business.StorageKeys.SignatureHelper
import com.ralnotra.sdk.business.charge.ChargeHandler.ChargeResult
import com.ralnotra.sdk.common.logger.AppLogger
import com.ralnotra.sdk.common.storage.Storage
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic
import org.json.JSONObject

abstract class ChargeTransaction(val versioned: Boolean) {
    val status: AtomicInt = atomic(0)
    val versionInfo: AtomicRef<Pair<String, String>?> = atomic(null)
    /**
     * Both version and versionKey read as an empty string until versionInfo is set.
     */
    val version: String get() = versionInfo.value?.second ?: ""
    val versionKey: String get() = versionInfo.value?.first ?: ""
    abstract fun getMerchantId(): String?
    abstract fun getProductId(): String?
    abstract fun getChannel(): String?
    abstract fun getOrderSn(): String?
    abstract fun getTransactionId(): String?

    open fun updateStatus(value: Int): Boolean {
        // The return value is true only when the new value is 2.
        status.value = value
        return isSuccess()
    }
    fun isPending(): Boolean {
        return status.value == 1
    }
    fun isSuccess(): Boolean {
        return status.value == 2
    }
    fun isFailed(): Boolean {
        return status.value == 3
    }
    abstract fun complete()

    override fun toString(): String {
        return "${getProductId()},${getTransactionId()},${versioned}"
    }

    // True when the stored version for this product is newer than the current one.
    open fun filterPreVerify(uid: String): Boolean {
        AppLogger.info { "PlatformTransaction,filterPreVerify=${getProductId()}" }
        // Pending transactions, and those with a null or empty channel, are never filtered.
        if (isPending()) return false
        var xversion: String = getChannel() ?: return false
        if (xversion.isEmpty()) return false
        if (versioned) {
            xversion += "^2"
        }
        return Storage.StorageInstance.get().getString(SignatureHelper.buildKey(uid, getProductId())).let {
            // The comparison is lexicographic on strings: stored "v2" against channel "v1" returns
            // true, and equal values return false.
            if (it != null && it > xversion) {
                AppLogger.info { "PlatformTransaction,filterPreVerify=${getProductId()},version=${xversion}" }
                true
            } else {
                false
            }
        }
    }

    abstract fun buildExtras(products: ProductCatalog): Map<String, Any>
    open fun applyResult(result: ChargeResult) {
        status.value = result.productType
        // The first element is the uid, and the version gets "^2" appended when it is non-empty
        // and notifyEnabled is false; "7" becomes "7^2", while "" stays "".
        versionInfo.value = Pair(result.uid, result.version.let {
            if (it.isNotEmpty()) {
                if (!result.notifyEnabled) {
                    "$it^2"
                } else {
                    it
                }
            } else {
                it
            }
        })
    }

    fun saveVersion(save: Boolean) {
        if (save) {
            versionInfo.value?.let {
                val (vuid, version2) = it
                // Pending transactions and empty versions are not stored; complete runs below even
                // when save is false.
                if (!isPending() && !version2.isNullOrEmpty()) {
                    StorageWriter.storage(Storage.StorageInstance).put(SignatureHelper.buildKey(vuid, getProductId()), version2)
                }
            }
        }
        complete()
    }

    /** Set until the server has settled this transaction or it was turned away. */
    private val handling = atomic(true)

    fun tranId(): String = getTransactionId() ?: ""
    fun productId(): String = getProductId() ?: ""

    /** The verify request's body: what the store gave for this transaction. */
    open fun payload(): String = JSONObject()
        .put("order_sn", getOrderSn()).put("product_id", productId()).put("transaction_id", tranId()).toString()

    /** The verify request's fields: the transaction's ids and what its kind adds. */
    fun buildParams(products: ProductCatalog): Map<String, Any> {
        val params = mutableMapOf<String, Any>(
            "merchant_id" to (getMerchantId() ?: ""),
            "order_sn" to (getOrderSn() ?: ""),
            "product_id" to productId(),
            "transaction_id" to tranId(),
        )
        params.putAll(buildExtras(products))
        return params
    }

    /** Whether a later copy of this transaction takes the place of the queued one. */
    open fun replacesHead(): Boolean = false

    fun setHandling(value: Boolean) {
        handling.value = value
    }

    /** Whether products of [type] must be checked to belong to the current user. */
    open fun needsCheck(type: Int): Boolean = false

    /** True when the store says another user than [uid] made this transaction. */
    open fun isMismatched(uid: String): Boolean = false

    fun describe(): String =
        "tran=${tranId()},product=${productId()},order=${getOrderSn()},status=${status.value},handling=${handling.value}"
}
