package com.ralnotra.sdk.business.adloader

/**
 * 正在展示的广告信息
 */
class ShowingAdEntry(
    val pname: String, // 场景名称
    var callBack: (Int, String, String) -> Unit, //展示结果回调
    val rewardable: Boolean = false
)
