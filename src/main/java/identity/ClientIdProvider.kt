/*
 * Lazily makes and persists a random per-install id; init must run first, since getClientId
 * otherwise fails on the unset lateinit context.
 */
package identity

import android.content.Context
import java.util.UUID

/**
 * The app's client id: a random UUID made on first use and kept in the app's SharedPreferences.
 * initialized is MainActivity's once-guard for collectDeviceId.
 */
object ClientIdProvider {
    var initialized = false

    private lateinit var context: Context

    // Called once from GlobalApplication.onCreate.
    fun init(context: Context) {
        this.context = context.applicationContext
    }

    /**
     * Synchronized so two first calls cannot each create and store a different UUID.
     */
    @Synchronized
    fun getClientId(): String {
        val prefs = context.getSharedPreferences("client_prefs", Context.MODE_PRIVATE)
        return prefs.getString("client_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("client_id", it).apply() }
    }
}
