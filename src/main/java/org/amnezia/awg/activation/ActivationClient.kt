package org.amnezia.awg.activation

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A device session token as the API issues it: URL-safe Base64 characters. */
val DEVICE_TOKEN = Regex("^[A-Za-z0-9_-]{32,128}$")

data class ActivationResult(
    val profileName: String,
    val configText: String,
    val expiresAtMillis: Long,
    val deviceToken: String,
)

/** The message is the server's error text, or one of the client's own. */
class ActivationException(message: String) : Exception(message)

internal object ActivationClient {
    /** The request blocks, so it runs on the IO dispatcher. */
    suspend fun activate(context: Context, code: String, deviceId: String): ActivationResult =
        withContext(Dispatchers.IO) { ActivationClientActivate2(context, code, deviceId).invoke() }
}
