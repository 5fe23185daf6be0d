package com.ralnotra.sdk.business.login1

import android.util.Base64
import com.ralnotra.sdk.business.sdkStorage
import com.ralnotra.sdk.common.storage.Storage
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Keeps the logged-in account across restarts, as text that [encode] and [decode] shape. */
abstract class TokenStore {
    protected abstract fun encode(text: String): String
    protected abstract fun decode(text: String): String?

    /** One account object per run, so every holder sees the updates and this run's session token. */
    fun get(): LoginAccount? = synchronized(TokenStore) {
        cached ?: Storage.sdkStorage().getString(KEY)?.ifEmpty { null }
            ?.let { decode(it) }?.let { LoginData.parse(it) }?.let { LoginAccount(it) }?.also { cached = it }
    }

    /** Stores [data] as the account; [bound] tells a platform account from a guest. */
    fun save(data: LoginData, bound: Boolean): LoginAccount = synchronized(TokenStore) {
        data.bound = bound
        write(data)
        LoginAccount(data).also { cached = it }
    }

    /** Applies [fn] to the stored account of [uid]; false when no such account is stored. */
    fun update(uid: String, fn: (LoginAccount) -> Unit): Boolean = synchronized(TokenStore) {
        val account = get()?.takeIf { it.uid == uid }
        account?.let {
            fn(it)
            write(it.loginData)
        }
        account != null
    }

    fun remove() {
        synchronized(TokenStore) {
            cached = null
            Storage.sdkStorage().putString(KEY, "")
        }
    }

    private fun write(data: LoginData) {
        Storage.sdkStorage().putString(KEY, encode(data.toJson()))
    }

    companion object {
        private const val KEY = "login_account"
        @Volatile
        private var cached: LoginAccount? = null
    }
}

class TokenStorePlain : TokenStore() {
    override fun encode(text: String): String = text
    override fun decode(text: String): String? = text
}

/** Encrypts the record with an AES key that the Android key store keeps. */
class TokenStoreSecure : TokenStore() {
    private val key: SecretKey by lazy {
        val ks = KeyStore.getInstance(PROVIDER).apply { load(null) }
        (ks.getKey(ALIAS, null) as? SecretKey) ?: KeyGenerator.getInstance("AES", PROVIDER).run {
            init(
                android.security.keystore.KeyGenParameterSpec.Builder(
                    ALIAS,
                    android.security.keystore.KeyProperties.PURPOSE_ENCRYPT or android.security.keystore.KeyProperties.PURPOSE_DECRYPT,
                ).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build()
            )
            generateKey()
        }
    }

    override fun encode(text: String): String {
        val cipher = Cipher.getInstance(TRANSFORM).apply { init(Cipher.ENCRYPT_MODE, key) }
        return Base64.encodeToString(cipher.iv + cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

    /** A record the key cannot open (e.g. after a reinstall) counts as none. */
    override fun decode(text: String): String? = try {
        val bytes = Base64.decode(text, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
        String(cipher.doFinal(bytes, 12, bytes.size - 12))
    } catch (e: Exception) {
        null
    }

    companion object {
        const val PROVIDER = "AndroidKeyStore"
        private const val ALIAS = "flow998_login"
        private const val TRANSFORM = "AES/GCM/NoPadding"
    }
}
