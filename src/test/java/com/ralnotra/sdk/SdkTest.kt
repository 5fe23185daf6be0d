package com.ralnotra.sdk

import android.os.Looper
import backend.BackendServer
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.ralnotra.sdk.business.init.InitSettings
import com.ralnotra.sdk.example.GameActivity
import org.junit.After
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts the SDK as Unity does (a game activity forwarding its lifecycle to Flow998_SDKAndroid),
 * with the backend stand-in on 127.0.0.1, and runs plug-in calls until their callback answers.
 * The SDK's state is process-wide, so each test class runs in its own JVM (pom) with one test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    protected val backend = BackendServer()
    protected lateinit var game: ActivityController<GameActivity>

    @Before
    fun startGame() {
        System.setProperty(InitSettings.SERVER_PROPERTY, backend.start())
        game = Robolectric.buildActivity(GameActivity::class.java).setup()
        idle(100)
    }

    @After
    fun stopBackend() = backend.stop()

    data class Answer(val ret: Int, val msg: String, val data: String)

    /** A plug-in callback that keeps every answer it gets. */
    class Answers : Flow998_UnityCallback {
        val all: MutableList<Answer> = CopyOnWriteArrayList()
        override fun onFinish(ret: Int, msg: String, data: String) {
            all.add(Answer(ret, msg, data))
        }
    }

    /**
     * Runs the main looper, moving its clock on by [ms] in small steps while the backend answers
     * in real time, or until [done]; returns whether [done] holds.
     */
    protected fun idle(ms: Long, done: () -> Boolean = { false }): Boolean {
        var left = ms
        while (left > 0 && !done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            left -= 20
            Thread.sleep(2)
        }
        return done()
    }

    /** Makes a plug-in call with a fresh callback and runs until it answers: its first answer. */
    protected fun call(ms: Long = 15_000, block: (Flow998_UnityCallback) -> Unit): Answer {
        val answers = Answers()
        block(answers)
        check(idle(ms) { answers.all.isNotEmpty() }) { "no answer" }
        return answers.all.first()
    }

    /** Makes the billing stand-in complete each purchase as order [orderId] (only tests may). */
    protected fun payPurchases(orderId: String) {
        BillingClient.purchaseHook = { p ->
            val json = JSONObject().put("orderId", orderId).put("productId", p.productId).put("purchaseToken", "tok-$orderId")
                .put("obfuscatedAccountId", p.obfuscatedAccountId).put("obfuscatedProfileId", p.obfuscatedProfileId)
            listOf(Purchase(json.toString(), "sig"))
        }
    }

    protected fun init(): Answer = call { Flow998_UnityPlugin.init("{}", it) }

    /** Init, then a guest login. */
    protected fun login(): Answer {
        init()
        return call { Flow998_UnityPlugin.login(it, null) }
    }
}
