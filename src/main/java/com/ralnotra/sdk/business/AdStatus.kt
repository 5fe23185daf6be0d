package com.ralnotra.sdk.business

/** The status of a result; its ordinal travels with the result code on the event bus. */
enum class AdStatus {
    Success, Fail, Unknown, NotReady, Timeout,
    LoginFail, LoginCancel, LoginNoSupport, LinkTypeInValid, LinkAlready,
    ChargeNotSupport, ChargeParamsError, ChargeOrderFail, ChargeProductFail, ChargeProductError,
    ChargeTransactionFail, ChargeTransactionCancel, ChargeTransactionPending, ChargeTransactionInvalid,
    ChargeTransactionOwned, ChargeTransactionTimeout, ChargeNotifyDelay,
    AdFail, AdNotSupport, AdRewardFail,
}
