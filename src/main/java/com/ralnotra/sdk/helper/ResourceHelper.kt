package com.ralnotra.sdk.helper

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.executor.TaskExecutor
import java.net.URL

/** The SDK's resources, looked up by name in the app's package (there is no R class). */
object ResourceHelper {
    private fun id(context: Context, name: String, type: String) =
        context.resources.getIdentifier(name, type, context.packageName)

    fun getViewId(context: Context, name: String) = id(context, name, "id")
    fun getLayoutId(context: Context, name: String) = id(context, name, "layout")
    fun getDrawableId(context: Context, name: String) = id(context, name, "drawable")
    fun getString(context: Context, name: String): String = context.getString(id(context, name, "string"))

    /** The app's info with its manifest meta-data. */
    fun getApplicationInfo(context: Context): ApplicationInfo =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)

    /** Downloads the image at [url] off the main thread; [fn] gets it (null on failure) on main. */
    fun loadBitmap(url: String, fn: (Bitmap?) -> Unit) = TaskExecutor.runAsync {
        val bitmap = try {
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Throwable) {
            ErrorReporter.report(e)
            null
        }
        TaskExecutor.execute { fn(bitmap) }
    }
}
