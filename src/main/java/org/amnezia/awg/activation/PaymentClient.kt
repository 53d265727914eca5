/*
 * Sends JSON POST requests to a payment API over several candidate routes and turns the replies
 * into order and claim results. postJson crosses the usable non-VPN networks (plus the process
 * default connection when asked for, or when none qualify) with five endpoints, and moves the
 * endpoint that last answered to the front. It then either tries that list in order under one
 * shared deadline, or, when probeAllRoutes is set, first runs parallel GET health probes through
 * probeOnce and posts only to routes that passed. postOnce performs one request, and
 * preferredEndpointKey carries the last answering route from one call to the next. createOrder,
 * recoverOrder and claimOrder run on Dispatchers.IO, call postJson and check the JSON reply, the
 * latter two through parseClaimResponse.
 */
package org.amnezia.awg.activation

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/**
 * Holds no per-request state; preferredEndpointKey is the only mutable field and is shared by
 * every caller.
 */
internal object PaymentClient {
        // A single slow route must not consume the whole request window before the
        // other routes get a chance to answer.
        private const val ATTEMPT_BUDGET_MS = 6_000
        /**
         * Upper bound for the whole probe phase, counted from when probing starts and capped again
         * by the overall deadline.
         */
        private const val PROBE_DEADLINE_MS = 4_000L
        /**
         * Once one probe reports a healthy route, the caller waits at most this much longer for
         * others, so a few more healthy routes can join the list without holding up the request.
         */
        private const val PROBE_GRACE_MS = 400L

        @Volatile @JvmField var preferredEndpointKey: String? = null

        /**
         * Returns the first response any route delivers, whatever its HTTP status. It throws
         * IOException only when every route it tried failed at the transport level or the time ran
         * out; the last failure is thrown with the earlier ones attached as suppressed exceptions.
         */
        fun postJson(
                context: Context,
                path: String,
                body: ByteArray,
                bearerToken: String? = null,
                readTimeoutMs: Int = 15_000,
                overallTimeoutMs: Int = 45_000,
                includeDefaultNetwork: Boolean = false,
                probeAllRoutes: Boolean = false,
        ): PinnedApiResponse {
                // The path is appended straight after the host or port, so without a leading slash
                // it would run into the authority; "v1" would turn ":443" into ":443v1".
                require(path.startsWith("/")) { "API path must start with /" }
                require(readTimeoutMs > 0) { "Read timeout must be positive" }
                require(overallTimeoutMs > 0) { "Overall timeout must be positive" }
                val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
                // The pinned socket factory is only built once a pinned route needs it.
                val pinnedSocketFactory: SSLSocketFactory by lazy(LazyThreadSafetyMode.NONE) {
                        context.pinnedSslSocketFactory()
                }
                // Used only to sort the active network to the front below.
                val activeNetwork = connectivityManager!!.activeNetwork
                // VPN networks are left out of the explicit list so requests are bound to an
                // underlying network; the process default connection is only added further down.
                val internetNetworks =
                        connectivityManager.allNetworks.filter { network ->
                                val caps = connectivityManager.getNetworkCapabilities(network)
                                caps != null &&
                                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                                        !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        }
                // Networks the system has validated are preferred; if none are validated, every
                // internet-capable one is used instead of ending up with no explicit network.
                val validatedNetworks =
                        internetNetworks.filter { network ->
                                connectivityManager.getNetworkCapabilities(network)
                                        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
                        }
                // sortedWith is stable, so the active network moves first and the others keep
                // their relative order.
                val requestNetworks =
                        validatedNetworks.ifEmpty { internetNetworks }
                        .sortedWith(
                            compareBy<Network> { network ->
                                        if (network == activeNetwork) 0 else 1
                                    }
                        )

                // Pinned routes are tried first; the named host uses system TLS trust.
                // apiUrl keeps each address unless the API_ROUTES_PROPERTY setting moves it.
                    val origins =
                            listOf(
                                    ApiEndpoint(
                                            apiUrl("https://203.0.113.10:443$path"),
                                            ApiTlsTrust.PINNED,
                                    ),
                                    ApiEndpoint(
                                            apiUrl("https://203-0-113-10.sslip.io:443$path"),
                                            ApiTlsTrust.PINNED,
                                    ),
                                    ApiEndpoint(
                                            apiUrl("https://api.payments.example$path"),
                                            ApiTlsTrust.SYSTEM,
                                    ),
                                    ApiEndpoint(
                                            apiUrl("https://203.0.113.10:8443$path"),
                                            ApiTlsTrust.PINNED,
                                    ),
                                    ApiEndpoint(
                                            apiUrl("https://203-0-113-10.sslip.io:8443$path"),
                                            ApiTlsTrust.PINNED,
                                    ),
                            )
                // Read once so a concurrent write by another request cannot change the ordering
                // halfway through this call.
                val lastGoodOrigin = preferredEndpointKey
                val orderedOrigins = if (lastGoodOrigin == null) {
                        origins
                } else {
                        // sortedBy on a Boolean puts false before true and is stable, so only the
                        // matching endpoint moves up. If the key matches the third endpoint, the
                        // order becomes third, first, second, fourth, fifth; with no match the
                        // order is unchanged.
                        origins.sortedBy { endpoint -> endpointKey(endpoint) != lastGoodOrigin }
                }

                // With one validated network and includeDefaultNetwork true this gives [that
                // network, null]; with no qualifying network it gives [null] whatever the flag.
                // distinct keeps null from appearing twice.
                val candidateNetworks =
                        (requestNetworks +
                                        when {
                                            // A null network means the process default connection.
                                            requestNetworks.isEmpty() || includeDefaultNetwork -> listOf(null)
                                            else -> emptyList()
                                        })
                                .distinct()

                // Ordered network by network: all endpoints on the first network, then all on the
                // next, so two networks with five endpoints give ten attempts.
                val attemptMatrix =
                        candidateNetworks
                                .flatMap { network ->
                                    orderedOrigins.map { endpoint -> PinnedApiTransport.Attempt(network, endpoint) }
                                }
                                .distinct()

                    // With a single attempt there is nothing to choose between, so probing is
                    // skipped and the sequential loop below runs.
                    if (probeAllRoutes && attemptMatrix.size > 1) {
                        // Probe the health of the main routes in parallel and keep only one
                        // short grace window after the first success.
                        val factory = pinnedSocketFactory
                        // The overall deadline starts here, so time spent probing comes out of the
                        // posting budget.
                        val overallDeadlineMs = SystemClock.elapsedRealtime() + overallTimeoutMs
                        // With overallTimeoutMs 70,000 the probe window ends 4,000 ms from now;
                        // with an overall timeout under 4,000 the overall deadline wins.
                        val probeDeadlineMs =
                                minOf(
                                        overallDeadlineMs,
                                        SystemClock.elapsedRealtime() + PROBE_DEADLINE_MS,
                                )
                        // Only attempts whose host equals one of the two apiHost values are
                        // probed, and in this branch only probed attempts can be posted to.
                        val probeAttempts = attemptMatrix.filter { attempt ->
                                when (attempt.endpoint.url.host) {
                                        apiHost("api.payments.example"), apiHost("203.0.113.10") -> true
                                        else -> false
                                }
                        }
                        // Concurrent set because workers add and remove entries while the caller's
                        // cleanup may iterate it.
                        val activeProbeConnections =
                                ConcurrentHashMap.newKeySet<HttpsURLConnection>()
                        // At most six probes run at once and the rest queue. Daemon threads keep a
                        // stuck probe from holding the process open.
                        val executor =
                                Executors.newFixedThreadPool(
                                        minOf(6, probeAttempts.size),
                                        ThreadFactory { runnable ->
                                                Thread(runnable, "BlackVPN-API-Probe").apply { isDaemon = true }
                                        },
                                )
                        // The completion service hands back futures in the order probes finish,
                        // not the order they were submitted.
                        val completionService =
                                ExecutorCompletionService<PinnedApiTransport.ProbeOutcome>(executor)
                        val futures =
                                probeAttempts.map { attempt ->
                                        completionService.submit {
                                                // Each probe computes its timeout when it actually
                                                // starts, so queued probes get what is left of the
                                                // shared window. The floor of 1 ms matters because
                                                // HttpURLConnection treats a timeout of 0 as no
                                                // timeout.
                                                val probeTimeoutMs =
                                                        (probeDeadlineMs - SystemClock.elapsedRealtime())
                                                                .coerceAtLeast(1L)
                                                                .toInt()
                                                // Any exception, including timeouts, TLS errors and
                                                // malformed JSON, counts as unreachable.
                                                val reachable =
                                                        try {
                                                                probeOnce(
                                                                        attempt.network,
                                                                        attempt.endpoint.url,
                                                                        when (attempt.endpoint.tlsTrust) {
                                                                                ApiTlsTrust.SYSTEM -> null
                                                                                ApiTlsTrust.PINNED -> factory
                                                                        },
                                                                        probeTimeoutMs,
                                                                        probeTimeoutMs,
                                                                        activeProbeConnections,
                                                                )
                                                        } catch (_: Exception) {
                                                                false
                                                        }
                                                PinnedApiTransport.ProbeOutcome(attempt, reachable)
                                        }
                                }
                        // Filled in finish order, so the fastest healthy route is posted to first.
                        val reachableAttempts = mutableListOf<PinnedApiTransport.Attempt>()
                        var completedProbes = 0
                        var firstReachableMs: Long? = null
                        try {
                            while (completedProbes < probeAttempts.size) {
                                // Before any success the wait runs to the probe deadline;
                                // afterwards it runs to the first success plus the grace time. A
                                // first success 1,200 ms into probing ends the wait at 1,600 ms,
                                // unless the probe deadline comes sooner.
                                val waitUntilMs =
                                        when (val firstReachableMsNow = firstReachableMs) {
                                                null -> probeDeadlineMs
                                                else -> minOf(
                                                        probeDeadlineMs,
                                                        firstReachableMsNow + PROBE_GRACE_MS,
                                                )
                                        }
                                val waitMs = waitUntilMs - SystemClock.elapsedRealtime()
                                // Probes still running when the window closes are abandoned and
                                // their routes are not used.
                                if (waitMs <= 0L) break
                                val future =
                                        completionService.poll(waitMs, TimeUnit.MILLISECONDS)
                                                ?: break
                                completedProbes++
                                val outcome = future.get()
                                if (outcome.reachable) {
                                        reachableAttempts += outcome.attempt
                                        if (firstReachableMs == null) {
                                                firstReachableMs = SystemClock.elapsedRealtime()
                                        }
                                }
                            }
                        } catch (cause: InterruptedException) {
                            // Restores the interrupt flag and reports the interruption as
                            // IOException, the type callers of postJson already handle.
                            Thread.currentThread().interrupt()
                            throw IOException("API request interrupted", cause)
                        } finally {
                            // Closing the concrete sockets also unblocks connecting threads,
                            // so this join has an upper bound.
                            activeProbeConnections.forEach(HttpsURLConnection::disconnect)
                            // cancel(true) interrupts running workers and keeps queued probes from
                            // starting.
                            futures.forEach { future -> future.cancel(true) }
                            executor.shutdownNow()
                            try {
                                // The wait is capped at 500 ms and its result is ignored, so a
                                // slow worker may outlive this call as a daemon thread.
                                executor.awaitTermination(500L, TimeUnit.MILLISECONDS)
                            } catch (_: InterruptedException) {
                                Thread.currentThread().interrupt()
                            }
                        }

                        // distinct keeps the first occurrence, so finish order is preserved.
                        val orderedReachableAttempts = reachableAttempts.distinct()
                        // When no probe succeeded, the call fails here without falling back to the
                        // sequential loop.
                        if (orderedReachableAttempts.isEmpty()) {
                                throw IOException("No reachable API route")
                        }
                        var lastProbeFailure: IOException? = null
                        for (attempt in orderedReachableAttempts) {
                                // Clamped to the Int range before toInt so a very large remainder
                                // cannot wrap to a negative value.
                                val remainingMs =
                                        (overallDeadlineMs - SystemClock.elapsedRealtime())
                                                .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                                if (remainingMs <= 0) break
                                // With 60,000 ms left and readTimeoutMs 55,000, connect gets 6,000
                                // and read gets min(55,000, 54,000) = 54,000. With 3,000 left,
                                // connect gets 3,000 and read falls to the floor of 1.
                                val establishmentMs = minOf(ATTEMPT_BUDGET_MS, remainingMs)
                                val readMs = minOf(readTimeoutMs, maxOf(1, remainingMs - establishmentMs))
                                try {
                                    val factory = when (attempt.endpoint.tlsTrust) {
                                            ApiTlsTrust.SYSTEM -> null
                                            ApiTlsTrust.PINNED -> factory
                                    }
                                    val response =
                                            postOnce(
                                                    network = attempt.network,
                                                    endpoint = attempt.endpoint.url,
                                                    sslSocketFactory = factory,
                                                    body = body,
                                                    bearerToken = bearerToken,
                                                    connectTimeoutMs = establishmentMs,
                                                    readTimeoutMs = readMs,
                                            )
                                    // Saved so the next call puts this endpoint first.
                                    preferredEndpointKey = endpointKey(attempt.endpoint)
                                    return response
                                } catch (failure: IOException) {
                                    Log.w(
                                            "BlackVPN/ApiTransport",
                                            "POST failed on reachable route ${endpointKey(attempt.endpoint)}" +
                                                    " (${failure::class.java.simpleName})",
                                    )
                                    // Earlier failures are chained onto the newest one so none is
                                    // lost when it is thrown.
                                    lastProbeFailure?.let(failure::addSuppressed)
                                    lastProbeFailure = failure
                                }
                        }
                            // The fallback message is used when the deadline ran out before any
                            // post was attempted.
                            throw lastProbeFailure ?: IOException("No usable internet network")
                    }

                // The sequential path gets the whole overall timeout, since no probing has used
                // any of it.
                val overallDeadlineMs = SystemClock.elapsedRealtime() + overallTimeoutMs
                var lastFailure: IOException? = null
                for (attempt in attemptMatrix) {
                    val remainingMs =
                            (overallDeadlineMs - SystemClock.elapsedRealtime())
                                    .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                    if (remainingMs <= 0) break
                    // Same split as in the probe path: with the defaults of 15,000 and 45,000, the
                    // first attempt gets a 6,000 ms connect and a 15,000 ms read timeout.
                    val establishmentMs = minOf(ATTEMPT_BUDGET_MS, remainingMs)
                    val nextReadTimeoutMs =
                            minOf(readTimeoutMs, maxOf(1, remainingMs - establishmentMs))
                    try {
                        val response =
                                postOnce(
                                        network = attempt.network,
                                        endpoint = attempt.endpoint.url,
                                        sslSocketFactory = when (attempt.endpoint.tlsTrust) {
                                                ApiTlsTrust.SYSTEM -> null
                                                // The first pinned attempt in this loop is what
                                                // builds the lazy factory; a run that only reaches
                                                // SYSTEM routes never builds it.
                                                ApiTlsTrust.PINNED -> pinnedSocketFactory
                                        },
                                        body = body,
                                        bearerToken = bearerToken,
                                        connectTimeoutMs = establishmentMs,
                                        readTimeoutMs = nextReadTimeoutMs,
                                )
                        preferredEndpointKey = endpointKey(attempt.endpoint)
                        return response
                    } catch (failure: IOException) {
                            Log.w(
                                    "BlackVPN/ApiTransport",
                                    "HTTPS attempt failed for ${endpointKey(attempt.endpoint)}" +
                                            " (${failure::class.java.simpleName})",
                            )
                        lastFailure?.let(failure::addSuppressed)
                        lastFailure = failure
                    }
                }

                // Reached when every attempt threw or the deadline passed; the message covers the
                // case where the loop never made an attempt.
                throw lastFailure ?: IOException("No usable internet network")
        }

        fun endpointKey(endpoint: ApiEndpoint): String =
            "${endpoint.url.host}:${endpoint.url.port.takeIf { it > 0 } ?: 443}"

        /**
         * Performs one POST and returns status plus body for any HTTP status; transport errors
         * come out as IOException.
         */
        fun postOnce(
                network: Network?,
                endpoint: URL,
                sslSocketFactory: SSLSocketFactory?,
                body: ByteArray,
                bearerToken: String?,
                connectTimeoutMs: Int,
                readTimeoutMs: Int,
        ): PinnedApiResponse {
                // A null network uses the process default connection through URL.openConnection.
                val connection =
                        (network?.openConnection(endpoint) ?: endpoint.openConnection()) as HttpsURLConnection
                // A null factory leaves the connection on system TLS trust; only pinned routes
                // override it.
                if (sslSocketFactory != null) {
                        connection.sslSocketFactory = sslSocketFactory
                }
                connection.requestMethod = "POST"
                connection.connectTimeout = connectTimeoutMs
                connection.readTimeout = readTimeoutMs
                connection.doOutput = true
                connection.useCaches = false
                // Redirects are not followed, so a 3xx comes back as the response instead of
                // leading the request to another host.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "application/json")
                if (!bearerToken.isNullOrBlank()) {
                        connection.setRequestProperty("Authorization", "Bearer $bearerToken")
                }
                // Sends a Content-Length header and streams the body without buffering it; this
                // has to be set before outputStream is opened.
                connection.setFixedLengthStreamingMode(body.size)
                try {
                        connection.outputStream.use { output -> output.write(body) }
                        val status = connection.responseCode
                        // Error responses still carry a JSON body worth reading.
                        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                        // errorStream can be null when the server sent no body, which ends up as
                        // an empty string.
                        val text = stream?.use { input ->
                                BufferedReader(InputStreamReader(input, StandardCharsets.UTF_8)).readText()
                        }
                        return PinnedApiResponse(text ?: "", status)
                } finally {
                        // Disconnecting in finally releases the socket even when writing or
                        // reading throws.
                        connection.disconnect()
                }
        }

        /**
         * Sends a GET to the given URL and returns true only for status 200 with a JSON body whose
         * "ok" field is true.
         */
        fun probeOnce(
                network: Network?,
                endpoint: URL,
                sslSocketFactory: SSLSocketFactory?,
                connectTimeoutMs: Int,
                readTimeoutMs: Int,
                activeConnections: ConcurrentHashMap.KeySetView<HttpsURLConnection, Boolean>,
        ): Boolean {
                val connection =
                        (network?.openConnection(endpoint) ?: endpoint.openConnection()) as HttpsURLConnection
                // Registered so the caller can abort a hanging probe by disconnecting it.
                activeConnections.add(connection)
                if (sslSocketFactory != null) {
                        connection.sslSocketFactory = sslSocketFactory
                }
                connection.requestMethod = "GET"
                connection.connectTimeout = connectTimeoutMs
                connection.readTimeout = readTimeoutMs
                connection.useCaches = false
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Accept", "application/json")
                try {
                        // Closing the error stream before returning releases the response body of
                        // a failed probe.
                        if (connection.responseCode != 200) {
                                connection.errorStream?.close()
                                return false
                        }
                        val text = connection.inputStream.use { input ->
                                val reader = BufferedReader(InputStreamReader(input, StandardCharsets.UTF_8))
                                // Reads in chunks of up to 256 chars and rejects bodies over 512:
                                // two full chunks reach exactly 512 and pass, and a third would
                                // make 768 and throws.
                                val buffer = CharArray(256)
                                val builder = StringBuilder()
                                while (true) {
                                        val read = reader.read(buffer)
                                        if (read < 0) break
                                        if (builder.length + read > 512) {
                                                throw IOException("API health response is too large")
                                        }
                                        builder.append(buffer, 0, read)
                                }
                                builder.toString()
                        }
                        // A body that is not a JSON object makes JSONObject throw, which the
                        // caller turns into false.
                        return JSONObject(text).optBoolean("ok", false)
                } finally {
                        // Removed before disconnecting so the caller's cleanup set holds only
                        // connections still in use.
                        activeConnections.remove(connection)
                        connection.disconnect()
                }
        }

        /**
         * Uses longer timeouts than the other calls, allows the default network and turns on route
         * probing.
         */
        internal suspend fun createOrder(
                context: Context,
                email: String,
                deviceId: String,
                requestId: String,
        ): PaymentResult = withContext(Dispatchers.IO) {
                val response = postJson(
                        context = context,
                        path = "/v1/orders/create",
                        body = JSONObject()
                                .put("email", email.trim())
                                .put("device_id", deviceId)
                                .put("request_id", requestId)
                                .toString()
                                .toByteArray(StandardCharsets.UTF_8),
                        readTimeoutMs = 55_000,
                        overallTimeoutMs = 70_000,
                        includeDefaultNetwork = true,
                        probeAllRoutes = true,
                )
                // Any parse failure becomes a PaymentException carrying the HTTP status.
                @Suppress("TooGenericExceptionCaught")
                val json = try {
                        JSONObject(response.body)
                } catch (_: Throwable) {
                        throw PaymentException("Payment server returned an invalid response", response.status)
                }
                // A 2xx reply without "ok": true is still a failure; the server's "error" text is
                // used when present.
                if (
                        response.status !in 200..299 ||
                                !json.optBoolean("ok")
                ) {
                        throw PaymentException(
                                json.optString("error", "Could not create payment"),
                                response.status,
                        )
                }
                // All three fields are required and the payment URL must use https, otherwise the
                // reply is rejected as a whole.
                val paymentUrl = json.optString("payment_url").trim()
                val orderId = json.optString("order_id").trim()
                val claimToken = json.optString("claim_token").trim()
                if (
                        !paymentUrl.startsWith("https://") ||
                                orderId.isBlank() ||
                                claimToken.isBlank()
                ) {
                        throw PaymentException(
                                "Payment server does not support automatic activation",
                                response.status,
                        )
                }
                PaymentResult(paymentUrl, orderId, claimToken)
        }

        /**
         * Uses the default timeouts without probing; the email is lowercased with Locale.ROOT so
         * the result does not depend on the device locale.
         */
        internal suspend fun recoverOrder(
                context: Context,
                email: String,
                deviceId: String,
        ): PaymentClaimResult = withContext(Dispatchers.IO) {
                val response = postJson(
                        context = context,
                        path = "/v1/orders/recover",
                        body = JSONObject()
                                .put("email", email.trim().lowercase(Locale.ROOT))
                                .put("device_id", deviceId)
                                .toString()
                                .toByteArray(StandardCharsets.UTF_8),
                        includeDefaultNetwork = true,
                )
                parseClaimResponse(response)
        }

        /**
         * Uses the default 15,000 and 45,000 ms timeouts without probing, and may also use the
         * default network.
         */
        internal suspend fun claimOrder(
                context: Context,
                orderId: String,
                claimToken: String,
                deviceId: String,
        ): PaymentClaimResult = withContext(Dispatchers.IO) {
                val response = postJson(
                        context = context,
                        path = "/v1/orders/claim",
                        body = JSONObject()
                                .put("order_id", orderId)
                                .put("claim_token", claimToken)
                                .put("device_id", deviceId)
                                .toString()
                                .toByteArray(StandardCharsets.UTF_8),
                        includeDefaultNetwork = true,
                )
                parseClaimResponse(response)
        }

        /**
         * Shared by recoverOrder and claimOrder: parses the reply, returns only the status while
         * the order is not ready, and builds an activation once it is.
         */
        private fun parseClaimResponse(response: PinnedApiResponse): PaymentClaimResult {
                @Suppress("TooGenericExceptionCaught")
                val json = try {
                        JSONObject(response.body)
                } catch (_: Throwable) {
                        throw PaymentException("Payment server returned an invalid response", response.status)
                }
                if (
                        response.status !in 200..299 ||
                                !json.optBoolean("ok")
                ) {
                        throw PaymentException(json.optString("error", "Could not check payment"), response.status)
                }
                // A missing status counts as "pending"; comparison is case-insensitive through
                // lowercasing.
                val status = json.optString("status", "pending").lowercase(Locale.ROOT)
                // Any status other than "ready" returns without an activation, so callers can poll
                // again.
                if (status != "ready") return PaymentClaimResult(status, null)

                // The profile must contain both an [Interface] and a [Peer] section, matched
                // case-insensitively.
                val config = json.optString("config")
                if (
                        !config.contains("[Interface]", ignoreCase = true) ||
                                !config.contains("[Peer]", ignoreCase = true)
                ) {
                        throw PaymentException("Payment server returned an invalid VPN profile", response.status)
                }
                // A missing field, an unparsable ISO-8601 "expires_at" or a token that fails
                // DEVICE_TOKEN all end here; the ActivationException thrown inside is caught and
                // replaced by the same PaymentException.
                @Suppress("TooGenericExceptionCaught")
                val activation = try {
                        ActivationResult(
                                json.getString("profile_name"),
                                config,
                                java.time.Instant
                                        .parse(json.getString("expires_at"))
                                        .toEpochMilli(),
                                json.optString("device_token").trim().also { token ->
                                        if (!DEVICE_TOKEN.matches(token)) {
                                                throw ActivationException("Activation server did not return a valid device session")
                                        }
                                },
                        )
                } catch (_: Throwable) {
                        throw PaymentException("Payment server returned an invalid VPN profile", response.status)
                }
                return PaymentClaimResult(status, activation)
        }
}
