package com.ralnotra.sdk.common

/** A named failure for ErrorReporter: [tag] says where, [detail] what. */
class ErrorReport(val tag: String, val detail: String = "", cause: Throwable? = null) :
    Exception(if (detail.isEmpty()) tag else "$tag,$detail", cause)
