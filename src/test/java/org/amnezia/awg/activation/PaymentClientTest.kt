/*
 * Runs the payment, activation and device-link clients against a local stub API and against
 * throwaway HTTPS fakes that present the pinned certificate, steering the code's five origins to
 * them through API_ROUTES_PROPERTY. Each test starts with no remembered route and a fresh stub;
 * every fake and the stub are stopped afterwards. The tests cover claims from pending to ready,
 * recovery by e-mail, link codes, refusals, the order routes are tried in and which one is
 * remembered, chained failures, probe cut-offs and the checks on malformed answers.
 */
package org.amnezia.awg.activation

import android.content.Context
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.config.Config
import org.amnezia.awg.stub.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config as RobolectricConfig

// The transport needs a Context only, not the app's Application.
@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(application = android.app.Application::class)
class PaymentClientTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val servers = mutableListOf<HttpsServer>()
    private lateinit var api: ApiServer

    @Before fun start() {
        // preferredEndpointKey outlives a test; clearing it keeps one test's remembered route from
        // reordering the next test's attempts.
        PaymentClient.preferredEndpointKey = null
        api = ApiServer.start()
    }

    @After fun stop() {
        // stop(0) closes each fake at once, without waiting for open exchanges.
        servers.forEach { it.stop(0) }
        api.stop()
    }

    /** A server with the pinned certificate: healthy on GET, answering POSTs with status and body. */
    private inner class Fake(var status: Int = 200, var body: String = "{}") {
        val posts = AtomicInteger()
        /**
         * Port 0 lets the system pick a free port, read back through port.
         */
        val server: HttpsServer = HttpsServer.create(InetSocketAddress(loopback, 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(ApiServer.sslContext())
            // Daemon threads keep a fake's handlers from holding the JVM open.
            executor = Executors.newCachedThreadPool { task -> Thread(task).apply { isDaemon = true } }
            createContext("/") { exchange ->
                val post = exchange.requestMethod == "POST"
                if (post) posts.incrementAndGet()
                // GET always gets the health body with 200, whatever status is set, so a fake
                // looks up while its POSTs get the chosen status and body.
                val bytes = (if (post) body else """{"ok":true}""").toByteArray()
                exchange.sendResponseHeaders(if (post) status else 200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
            // Registered so stop closes it after the test.
            servers += this
        }
        val port get() = server.address.port
    }

    /** Distinct ports that nothing listens on. */
    private fun dead(count: Int = 5): List<String> =
        List(count) { ServerSocket(0, 1, loopback) }.map { socket -> socket.use { it.localPort.toString() } }

    /** Targets for the code's five origins, in its listed order. */
    private fun route(vararg targets: String) = System.setProperty(
        API_ROUTES_PROPERTY,
        listOf("203.0.113.10:443", "203-0-113-10.sslip.io:443", "api.payments.example:443",
            "203.0.113.10:8443", "203-0-113-10.sslip.io:8443").zip(targets) { origin, to -> "$origin=$to" }.joinToString(","),
    )

    private fun paidActivation(): ActivationResult = runBlocking {
        // The e-mail has a leading space and capitals; the recovery in the first test uses the
        // trimmed lower-case form and still finds this order.
        val order = PaymentClient.createOrder(context, " Buyer@Example.com", "device-1", "request-1")
        assertTrue(order.paymentUrl.startsWith("https://127.0.0.1:"))
        assertEquals("pending", PaymentClient.claimOrder(context, order.orderId, order.claimToken, "device-1").status)
        assertTrue(api.markPaid(order.orderId))
        val claim = PaymentClient.claimOrder(context, order.orderId, order.claimToken, "device-1")
        assertEquals("ready", claim.status)
        // Fails the test if a ready claim carries no activation.
        claim.activation!!
    }

    @Test fun paidOrderIsClaimedWithItsProfile() = runBlocking {
        val activation = paidActivation()
        val config = Config.parse(activation.configText.byteInputStream())
        assertEquals("0.0.0.0/0", config.peers.single().allowedIps.single().let { "${it.address.hostAddress}/${it.mask}" })
        assertTrue(activation.expiresAtMillis > System.currentTimeMillis())
        // Recovery by the purchase e-mail finds the same order for this device.
        assertEquals(activation, PaymentClient.recoverOrder(context, "buyer@example.com", "device-1").activation)
        // An unknown order brings the server's 404 through as httpStatus.
        assertEquals(404, assertThrows(PaymentException::class.java) {
            runBlocking { PaymentClient.claimOrder(context, "ord_unknown", "token", "device-1") }
        }.httpStatus)
    }

    @Test fun deviceLinkGivesACodeForAnIssuedToken() = runBlocking {
        val link = DeviceLinkClient.create(context, "device-1", paidActivation().deviceToken)
        assertTrue(LINK_CODE.matches(link.code) && link.expiresAtMillis > System.currentTimeMillis())
        assertEquals(401, assertThrows(DeviceLinkException::class.java) {
            // A token of the right shape that was never issued is refused with 401.
            runBlocking { DeviceLinkClient.create(context, "device-1", "A".repeat(43)) }
        }.httpStatus)
    }

    @Test fun activationIsRefused() {
        val refusal = assertThrows(ActivationException::class.java) {
            // The code is sent with a leading space and in lower case; the refusal quotes it
            // trimmed and upper-cased.
            runBlocking { ActivationClient.activate(context, " fast-abcd-efgh-jkmn", "device-1") }
        }
        assertTrue(refusal.message!!, refusal.message!!.contains("FAST-ABCD-EFGH-JKMN not found"))
    }

    @Test fun routesGoInOrderTheAnsweringOneIsRememberedAndFailuresChain() = runBlocking {
        val pending = """{"ok":true,"status":"pending"}"""
        val first = Fake(body = pending)
        val later = Fake(body = pending)
        // The dead ports fill routes one, three and five, so only two and four can answer.
        val (a, b, c) = dead()
        // Routes are tried in listed order: route one fails, route two answers, so route four gets
        // no POST and the counts are 1 and 0.
        route("127.0.0.1:$a", "localhost:${first.port}", "127.0.0.1:$b", "127.0.0.1:${later.port}", "localhost:$c")
        PaymentClient.claimOrder(context, "o", "t", "d")
        assertEquals(1 to 0, first.posts.get() to later.posts.get())
        // The key is the answering route's target host and port.
        assertEquals("localhost:${first.port}", PaymentClient.preferredEndpointKey)

        // The remembered route goes first, and an error status is an answer too.
        PaymentClient.preferredEndpointKey = "127.0.0.1:${later.port}"
        // Route four now answers 500: the claim throws, yet no other route gets a POST and route
        // four stays preferred.
        later.status = 500
        assertThrows(PaymentException::class.java) { runBlocking { PaymentClient.claimOrder(context, "o", "t", "d") } }
        assertEquals(1 to 1, first.posts.get() to later.posts.get())
        assertEquals("127.0.0.1:${later.port}", PaymentClient.preferredEndpointKey)

        val ports = dead()
        // All five routes dead.
        route("127.0.0.1:${ports[0]}", "localhost:${ports[1]}", "127.0.0.1:${ports[2]}", "127.0.0.1:${ports[3]}", "localhost:${ports[4]}")
        var failure: Throwable? = assertThrows(IOException::class.java) {
            runBlocking { PaymentClient.claimOrder(context, "o", "t", "d") }
        }
        var chained = 0
        // Each failure carries the previous route's failure as its single suppressed exception, so
        // walking the chain counts one exception per route, 5 in all.
        while (failure != null) failure = failure.suppressed.singleOrNull().also { chained++ }
        assertEquals(5, chained)
    }

    @Test fun orderCreationProbesOnlyItsHostsAndCutsOffAfterTheGraceWindow() = runBlocking {
        val healthy = Fake(body = """{"ok":true,"payment_url":"https://pay/1","order_id":"1","claim_token":"t"}""")
        // Accepts connections and never answers, so its probe would run to the deadline.
        ServerSocket(0, 8, loopback).use { silent ->
            val (a, b, c) = dead()
            // Route one is silent, two and five are the sslip.io origins sent to dead ports, three
            // is dead and four is healthy.
            route("127.0.0.1:${silent.localPort}", "localhost:$a", "127.0.0.1:$b", "127.0.0.1:${healthy.port}", "localhost:$c")
            val started = System.nanoTime()
            assertEquals("1", PaymentClient.createOrder(context, "a@b.co", "d", "r").orderId)
            // Under 3 seconds: the silent route's probe must be cut off after a grace window, not
            // awaited to its deadline.
            assertTrue((System.nanoTime() - started) / 1_000_000 < 3_000)
            assertEquals("127.0.0.1:${healthy.port}", PaymentClient.preferredEndpointKey)
        }
        // The sslip.io routes are not probed, so order creation finds no route while claims do.
        val (a, b, c) = dead()
        // The healthy fake now sits only behind routes two and five, the sslip.io origins; routes
        // one, three and four are dead.
        route("127.0.0.1:$a", "localhost:${healthy.port}", "127.0.0.1:$b", "127.0.0.1:$c", "localhost:${healthy.port}")
        assertEquals("No reachable API route", assertThrows(IOException::class.java) {
            runBlocking { PaymentClient.createOrder(context, "a@b.co", "d", "r") }
        }.message)
        // Still 1 from the first order: the failed creation sent no POST.
        assertEquals(1, healthy.posts.get())
    }

    @Test fun answersBreakingTheRulesAreRefused() {
        val fake = Fake()
        // Every route points at the one fake, so each request reaches it whatever order the routes
        // are tried in.
        route("127.0.0.1:${fake.port}", "localhost:${fake.port}", "127.0.0.1:${fake.port}",
            "127.0.0.1:${fake.port}", "localhost:${fake.port}")
        // Sets the fake's reply, then expects a claim, or with create an order, to throw
        // PaymentException.
        fun refusal(status: Int, body: String, create: Boolean = false): PaymentException {
            fake.status = status
            fake.body = body
            return assertThrows(PaymentException::class.java) {
                runBlocking {
                    if (create) PaymentClient.createOrder(context, "a@b.co", "d", "r")
                    else PaymentClient.claimOrder(context, "o", "t", "d")
                }
            }
        }
        // A profile the client accepts, as the last successful claim shows.
        val profile = "[Interface]\nPrivateKey = ${"A".repeat(43)}=\nAddress = 10.0.0.2/32\n[Peer]\n" +
            "PublicKey = ${"B".repeat(43)}=\nAllowedIPs = 0.0.0.0/0\n"
        // Left open so each case appends its own config and device_token fields.
        val ready = """{"ok":true,"status":"ready","profile_name":"P","expires_at":"2030-01-01T00:00:00Z""""
        val token = "C".repeat(43)

        // A 503 fails even with an ok body, and the status stays on the exception.
        assertEquals("Could not check payment" to 503, refusal(503, """{"ok":true}""").let { it.message to it.httpStatus })
        // ok false at 200 puts the server's error text in the message.
        assertEquals("Order locked" to 200, refusal(200, """{"ok":false,"error":"Order locked"}""").let { it.message to it.httpStatus })
        assertEquals("Payment server returned an invalid response", refusal(200, "<html>").message)
        // A created order without claim_token is refused.
        assertEquals("Payment server does not support automatic activation",
            refusal(200, """{"ok":true,"payment_url":"https://pay/1","order_id":"1"}""", create = true).message)
        for (broken in listOf(
            """$ready,"config":"${profile.substringBefore("[Peer]")}","device_token":"$token"}""",
            """$ready,"config":"$profile","device_token":"short"}""",
            """{"ok":true,"status":"ready","config":"$profile","device_token":"$token"}""",
        )) {
            // The cases drop the [Peer] section, give a short device token, or leave out
            // profile_name and expires_at; each is refused with the same message. Newlines are
            // escaped so the profile fits in a JSON string.
            assertEquals(broken, "Payment server returned an invalid VPN profile", refusal(200, broken.replace("\n", "\\n")).message)
        }
        fake.body = """$ready,"config":"$profile","device_token":"$token"}""".replace("\n", "\\n")
        // The full ready answer passes and carries the token through.
        assertEquals(token, runBlocking { PaymentClient.claimOrder(context, "o", "t", "d") }.activation?.deviceToken)
        fake.body = """{"ok":true}"""
        // An ok answer without a status gives a claim with no activation.
        assertNull(runBlocking { PaymentClient.claimOrder(context, "o", "t", "d") }.activation)
    }
}
