/*
 * Asks the link server to create a link code for this device, passing the device token as an extra
 * argument to PaymentClient.postJson, and returns the code with its expiry in epoch milliseconds.
 * Once a reply has arrived, each failure becomes a DeviceLinkException carrying the reply's HTTP
 * status.
 */
package org.amnezia.awg.activation

import android.content.Context
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Locale
import org.json.JSONObject

class DeviceLinkClientCreate2(private val context: Context, private val deviceId: String, private val deviceToken: String) {
    suspend fun invoke(): DeviceLinkResult {
        val response = PaymentClient.postJson(this.context, "/v1/link-codes/create", JSONObject().put("device_id", this.deviceId).toString().toByteArray(StandardCharsets.UTF_8), this.deviceToken)
        val payload = try {
            JSONObject(response.body)
        } catch (e: Throwable) {
            throw DeviceLinkException("Link server returned an invalid response", response.status)
        }
        // A 2xx status also needs ok set to true in the payload; otherwise the server's error
        // text, or a default message, is thrown with the status.
        if (response.status !in 200..299 || !payload.optBoolean("ok")) {
            throw DeviceLinkException(payload.optString("error", "Could not create link code"), response.status)
        }
        return try {
            // Upper-cased with Locale.US before the LINK_CODE match, so a lower-case code from the
            // server passes if its upper-case form matches.
            val code = payload.getString("link_code").trim().uppercase(Locale.US)
            val expiresAtMillis = Instant.parse(payload.getString("expires_at")).toEpochMilli()
            // The expiry must be strictly later than the device clock, so a code whose expires_at
            // equals the current time is rejected.
            if (LINK_CODE.matches(code) && expiresAtMillis > System.currentTimeMillis()) {
                DeviceLinkResult(code, expiresAtMillis)
            } else {
                throw DeviceLinkException("Link server returned an invalid link code", 0)
            }
        } catch (e: Throwable) {
            throw DeviceLinkException("Link server returned an invalid link code", response.status)
        }
    }
}
