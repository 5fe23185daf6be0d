/*
 * Platform that rejects every fetch and show with AdNotSupport; retries are off, so a failed fetch
 * is never rescheduled.
 */
package com.ralnotra.sdk.business.adloader

import com.ralnotra.sdk.business.AdException
import com.ralnotra.sdk.business.AdStatus

object NoopAdLoader : Platform() {

    override fun getAdType(): String = ""

    override val retryEnabled: Boolean = false

    // It never loads, so no preload waits for it.
    override fun isReady(): Boolean = false

    override fun doShow(ad: AdUnit, pad: PlatformAd, listener: AdSession) {
        listener.onShowError(AdException(AdStatus.AdNotSupport))
    }

    override fun fetchPad(fn: (PlatformAd?, Throwable?) -> Unit) {
        fn(null, AdException(AdStatus.AdNotSupport))
    }
}
