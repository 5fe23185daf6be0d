package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.storage.SharedStorage
import java.io.File

/** Charge data kept in storage that outlives a reinstall of the game. */
interface ChargeStorage

class ChargeStorageImpl(val storage: SharedStorage) : ChargeStorage {
    companion object {
        /** By default the data lives under the app's files directory. */
        fun addDefaultPaths(paths: MutableList<String>) {
            ActivityHolder.currentActivity?.filesDir?.let { paths.add(File(it, "charge").path) }
        }
    }
}
