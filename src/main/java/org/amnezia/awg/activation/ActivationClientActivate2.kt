/*
 * Sends an activation code and device id to the activation server and turns the reply into an
 * ActivationResult holding a profile name, a VPN config text, an expiry in epoch milliseconds and
 * a device token. invoke posts the JSON body through PaymentClient.postJson and checks the reply
 * in stages, turning each failed check into an ActivationException whose message comes from the
 * server's error field or names the check that failed.
 */
package org.amnezia.awg.activation

import android.content.Context
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Locale
import org.json.JSONObject

class ActivationClientActivate2(private val context: Context, private val code: String, private val deviceId: String) {
    suspend fun invoke(): ActivationResult {
        // The code is trimmed and upper-cased with Locale.ROOT, so " ab12 " is sent as "AB12"
        // whatever the device locale; the device id is sent unchanged.
        val body = JSONObject().put("code", this.code.trim().uppercase(Locale.ROOT)).put("device_id", this.deviceId).toString().toByteArray(StandardCharsets.UTF_8)
        val response = PaymentClient.postJson(this.context, "/v1/activate", body)
        // Parsing comes before the status check, so a non-JSON body gives the invalid-response
        // message even on an HTTP error status.
        val payload = try {
            JSONObject(response.body)
        } catch (e: Throwable) {
            throw ActivationException("Activation server returned an invalid response")
        }
        // A 2xx status alone is not enough; the payload must also have ok set to true, since a
        // missing flag reads as false.
        if (response.status !in 200..299 || !payload.optBoolean("ok")) {
            throw ActivationException(payload.optString("error", "Activation failed"))
        }
        val config = payload.getString("config")
        // Only checks, ignoring case, that both section headers appear somewhere in the text.
        if (!config.contains("[Interface]", true) || !config.contains("[Peer]", true)) {
            throw ActivationException("Activation server returned an invalid VPN profile")
        }
        return try {
            ActivationResult(payload.getString("profile_name"), config, Instant.parse(payload.getString("expires_at")).toEpochMilli(), payload.optString("device_token").trim().takeIf(DEVICE_TOKEN::matches) ?: throw ActivationException("Activation server did not return a valid device session"))
        } catch (e: ActivationException) {
            throw e
        } catch (e: Throwable) {
            throw ActivationException("Activation server returned an invalid VPN profile")
        }
    }
}
