package com.ralnotra.sdk.business

/**
 * The SDK's events. Their ordinals are the event ids on the bus, so an entry is only ever added
 * at the end of its group's place and never moved.
 */
enum class LifecycleEvent {
    // Activity lifecycle, forwarded by Flow998_SDKAndroid.
    OnCreate, OnBecomeActive, OnResume, OnPause, OnStop, OnDestroy, ActivityResult,

    // Start-up and settings.
    Init, FAIDReady, AbtestConfig, AbtestConfigStop, RequestView, SetRegion,

    // Accounts.
    Login, Logout, CanLogout, SwitchAccount, Link, Unlink, TransferGet, TransferSave, TransferLoad,
    ShowAccountCenter,

    // Purchases.
    ChargeSetCallback, Charge, ChargeCan, ChargeRecovery, ChargeRecoverySilent, ChargeBonus,
    ChargeUnfinish, ChargeProducts, ChargeProductTypes, ChargeTransactions, ChargeFinished,
    ChargeGoogleFirstRecoverySuccess, ManageSubscriptions,

    // Ads.
    AdRewardPreload, AdRewardShow, AdInterPreload, AdInterShow, AdAppOpenLoad, AdAppOpenShow,
    AdAppOpenStop, AdBannerInit, AdBannerShow, AdBannerHide,

    // Links, role, events, time, share and leaderboard.
    ActiveSetCallback, PushRoleData, PushEvent, GetTime, SocialShare, LbQueryInit, LbGlobalQuery,
    LbScore, LbUserUpdate,
}
