/*
 * Opens a URL in a Custom Tab from a short-lived activity and turns the redirect that comes back
 * into an activity result. Callers use handle or loginWithGGWeb. Each registers a callback in
 * ActivityRequestRegistry and then starts this activity for a result, using the registry key as
 * the request code and passing the URI as an extra. The first onResume launches the tab and sets
 * the started flag. When the activity resumes again, it reads ret and id_token from the redirect
 * data, sets the result and finishes. The three fields are saved and restored so that a recreated
 * activity does not open the browser a second time.
 */
package com.ralnotra.sdk.appauth

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import com.ralnotra.sdk.Flow998_ReceiverActivity
import com.ralnotra.sdk.business.ActivityRequestRegistry
import com.ralnotra.sdk.business.ActivityResult
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.AppInfo
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.business.SdkConstants
import com.ralnotra.sdk.business.charge.ChargeHelper
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.logger.ClassLogger
import com.ralnotra.sdk.common.util.StringUtil

class Flow998_AuthorizationActivity : Activity() {
    /**
     * Stays false until the tab has launched. It separates the first resume, which opens the
     * browser, from a later resume, which reads the result.
     */
    private var mAuthorizationStarted: Boolean = false
    private var mAuthorizationUri: String? = null
    /**
     * Only the value 1 locks the screen to portrait. handle passes no value, so getInt returns 0
     * and the orientation is left unchanged.
     */
    private var mAuthorizationScreen: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state wins over the launch extras. This lets the started flag survive recreation
        // while the browser is in front.
        val state: Bundle? = savedInstanceState ?: intent.extras

        logger.log("onCreate,state=$state")
        
        // A null state here means the activity was started with no extras at all. The caller then
        // gets ret 0 with a cancelled result.
        if (state == null) {

            val intent = Intent()
            intent.putExtra("ret", 0)
            intent.putExtra("msg", "state is null")
            setResult(RESULT_CANCELED, intent)
            finish()
            return
        }

        mAuthorizationStarted = state.getBoolean(KEY_AUTHORIZATION_STARTED, false)
        mAuthorizationUri = state.getString(KEY_AUTHORIZATION_URI)
        mAuthorizationScreen = state.getInt(KEY_AUTHORIZATION_SCREEN)

        if (mAuthorizationScreen == 1) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        
        logger.log("onCreate,mAuthorizationStarted=$mAuthorizationStarted")
        logger.log("onCreate,mAuthorizationUri=$mAuthorizationUri")
        logger.log("onCreate,mAuthorizationScreen=$mAuthorizationScreen")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so onResume can read the redirect's data. Without this,
        // getIntent would still return the launch intent, which carries no data.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        if (!mAuthorizationStarted) {
            try {
                val customTabsIntent = CustomTabsIntent
                        .Builder()
                        .setShowTitle(false)
                        .setUrlBarHidingEnabled(true)
                        .build()
                // Any failure here, including a missing or unparsable URI, lands in the catch
                // block. That block cancels with the exception message.
                customTabsIntent.launchUrl(this, Uri.parse(mAuthorizationUri))
                // Set only after a successful launch. The next resume is therefore treated as the
                // return from the browser.
                mAuthorizationStarted = true
            } catch (e: Throwable) {

                val intent = Intent()
                intent.putExtra("ret", 0)
                intent.putExtra("msg", e.message)
                setResult(RESULT_CANCELED, intent)
                finish()
            }
        } else {

            // Back from the browser: the redirect data carries the result
            val data = intent.data

            // Clearing the query before logging keeps the id_token and other parameters out of the
            // log.
            logger.log("onResume,data=${data?.buildUpon()?.clearQuery()?.build()}")
            
            // A missing data URI, a missing ret parameter or a non-numeric value such as "abc" all
            // become 0. That 0 takes the error branch.
            val ret = data?.getQueryParameter("ret")?.toIntOrNull() ?: 0

            if (ret != 1) {

                // The incoming redirect intent is reused as the result intent, so the caller also
                // receives its data URI.
                intent.putExtra("ret", ret)
                intent.putExtra("msg", "error")
                setResult(RESULT_CANCELED, intent)
            } else {

                intent.putExtra("ret", ret)
                intent.putExtra("msg", "success")
                // This may be null if the redirect had no id_token parameter. loginWithGGWeb
                // checks for that.
                intent.putExtra("id_token", data?.getQueryParameter("id_token"))
                setResult(RESULT_OK, intent)
            }

            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_AUTHORIZATION_STARTED, mAuthorizationStarted)
        outState.putString(KEY_AUTHORIZATION_URI, mAuthorizationUri)
        outState.putInt(KEY_AUTHORIZATION_SCREEN, mAuthorizationScreen)
    }

    companion object {
        
        private val logger = ClassLogger(Flow998_AuthorizationActivity::class)
        
        /**
         * These keys are shared by the launch extras and the saved instance state, so both paths
         * restore through the same reads.
         */
        private const val KEY_AUTHORIZATION_STARTED = "auth_s"
        private const val KEY_AUTHORIZATION_URI = "auth_i"
        private const val KEY_AUTHORIZATION_SCREEN = "auth_sc"

        /**
         * Registers a callback under 6010 that maps the returned ret extra to an AdStatus and
         * posts a Charge lifecycle event. It then starts this activity with the given URL.
         */
        fun handle(url: String) {

            ActivityRequestRegistry.put(
                    6010,
                    EventBus.register { _, result: ActivityResult?, _ ->
                        
                        val ret = result?.intent?.getIntExtra("ret", 0) ?: 0
                        
                        val status: AdStatus
                        
                        // 1 = success, 2 = cancelled, 3 = pending, anything else = failed
                        when (ret) {
                            
                            1 -> {
                                status = AdStatus.Success

                                // For success and pending, ChargeHelper.query runs with an empty
                                // argument only when chargeEnabled is false.
                                if (!SdkConstants.appConfig().chargeEnabled) {

                                    ChargeHelper.query("")
                                }
                            }

                            2 -> status = AdStatus.ChargeTransactionCancel
                            
                            3 -> {
                                status = AdStatus.ChargeTransactionPending
                                
                                if (!SdkConstants.appConfig().chargeEnabled) {

                                    ChargeHelper.query("")
                                }
                            }
                            
                            else -> status = AdStatus.ChargeTransactionFail
                        }
                        
                        // The second argument is 1 only when ret is 1. The third argument carries
                        // the chosen status's ordinal.
                        EventBus.post(
                                LifecycleEvent.Charge.ordinal,
                                if (ret == 1) 1 else 0,
                                status.ordinal
                        )
                    }
            )

            try {
                
                // The request code equals the registry key above. The !! throws if there is no
                // current activity, and that failure is only logged.
                ActivityHolder.currentActivity!!.startActivityForResult(
                        Intent(
                                ActivityHolder.currentActivity!!,
                                Flow998_AuthorizationActivity::class.java
                        ).apply {
                            putExtra(Flow998_AuthorizationActivity.KEY_AUTHORIZATION_URI, url)
                        },
                        6010
                )
                
            } catch (e: Throwable) {

                logger.error(e) { "startActivityForResult_fail" }
            }
        }



        /**
         * Reports either a map holding "id_token" or an error to finish, exactly one of the two
         * per callback run.
         */
        fun loginWithGGWeb(finish: (suc: Map<String, String>?, err: Throwable?) -> Unit) {

            val handle = EventBus.register subscribe@{ _, result: ActivityResult?, _ ->

                val intent = result?.intent ?: run {

                    finish(null, Exception("intent is null"))
                    return@subscribe
                }

                
                val ret = intent.getIntExtra("ret", 0)
                val msg = intent.getStringExtra("msg")
                
                logger.log { "loginWithGGWeb ret=$ret,msg=$msg,data=${result.toDebugString()}" }

                // msg is "error", an exception message or "state is null", depending on where this
                // activity cancelled.
                if (ret != 1) {

                    finish(null, Exception(msg))
                    return@subscribe
                }

                
                val idToken = intent.getStringExtra("id_token")
                
                // An empty token is rejected just like a missing one.
                if (idToken.isNullOrEmpty()) {

                    finish(null, Exception("login success but id_token is null"))
                    return@subscribe
                }
                
                finish(mapOf("id_token" to idToken), null)
            }

            ActivityRequestRegistry.put(6008, handle)
            
            
            val uri = run {
                
                val clientId = Uri.encode(AppInfo.instance.clientId())
                // The state parameter is this 16-character random string and the session key
                // joined by '^'. The pair is encoded as a single parameter value.
                val state = StringUtil.randomString(16)
                
                "https://accounts.google.com/o/oauth2/v2/auth" +
                        "?client_id=$clientId" +
                        "&response_type=code" +
                        "&scope=openid%20email%20profile" +
                        "&state=${Uri.encode("$state^${SdkConstants.appConfig().sessionKey()}")}" +
                        "&redirect_uri=${Uri.encode(SdkConstants.buildUrl("/sdk/user1/gg_web"))}"
            }
            
            logger.log("startActivityForResult,uri=$uri")
            
            try {
                
                ActivityHolder.currentActivity!!.startActivityForResult(
                        
                        Intent(
                                ActivityHolder.currentActivity!!,
                                Flow998_AuthorizationActivity::class.java
                        ).apply {
                            
                            putExtra(Flow998_AuthorizationActivity.KEY_AUTHORIZATION_URI, uri)
                            // Sets the value 1 so that onCreate locks this flow to portrait.
                            putExtra(Flow998_AuthorizationActivity.KEY_AUTHORIZATION_SCREEN, 1)
                        },
                        
                        6008
                )
                
            } catch (e: Throwable) {

                logger.error(e) { "startActivityForResult fail" }

                // Posting null to the handle drives the callback into its "intent is null" branch.
                // finish is therefore still called when the launch fails.
                EventBus.post(handle, null)
            }
        }
        
        fun register(host: String) {
            
            // Maps the host to this class in the receiver activity's table.
            Flow998_ReceiverActivity.host2ActivityClass[host] = Flow998_AuthorizationActivity::class.java
        }
    }
}
