package org.amnezia.awg.activation

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Two groups of four characters from A-Z and 2-9, the form the computer's bot asks for. */
val LINK_CODE = Regex("^[A-Z2-9]{4}-[A-Z2-9]{4}$")

data class DeviceLinkResult(val code: String, val expiresAtMillis: Long)

/** httpStatus is the status of the server's response. */
class DeviceLinkException(message: String, val httpStatus: Int) : Exception(message)

internal object DeviceLinkClient {
    /** The request blocks, so it runs on the IO dispatcher. */
    suspend fun create(context: Context, deviceId: String, deviceToken: String): DeviceLinkResult =
        withContext(Dispatchers.IO) { DeviceLinkClientCreate2(context, deviceId, deviceToken).invoke() }
}
