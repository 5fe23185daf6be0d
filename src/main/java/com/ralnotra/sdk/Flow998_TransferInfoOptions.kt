package com.ralnotra.sdk

/** The role whose transfer info is asked for; [force] asks the server for a new code. */
data class Flow998_TransferInfoOptions(val roleName: String, val roleId: String, val force: Boolean)
