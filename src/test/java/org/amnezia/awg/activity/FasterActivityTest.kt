/*
 * Drives FasterActivity through Robolectric against an ApiServer started for each test. It covers
 * the start screen, access-code activation, buying and paying, connecting, computer linking, the
 * bypass switch, the menu, error texts, tunnel naming and speed display. start() sets up a fresh
 * controller after installing HostKeyStore and starting the server, and stop() shuts the server
 * down. Network work finishes off the main thread, so tests poll with settle and await, which
 * alternate real sleeps with main-looper advances. buyAndPay and connect reach the paid and
 * connected states that several tests build on.
 */
package org.amnezia.awg.activity

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.databinding.Observable
import app.faster.vpn1.R
import java.io.IOException
import java.net.SocketTimeoutException
import java.time.Duration
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.Application
import org.amnezia.awg.activation.ActivationException
import org.amnezia.awg.activation.LINK_CODE
import org.amnezia.awg.activation.PaymentException
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.amnezia.awg.stub.ApiServer
import org.amnezia.awg.stub.HostKeyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

// Each job through FasterActivity as the app wires it, with the API stand-in on 127.0.0.1.
@RunWith(RobolectricTestRunner::class)
class FasterActivityTest {
    private val controller = Robolectric.buildActivity(FasterActivity::class.java)
    private val activity get() = controller.get()
    private lateinit var api: ApiServer

    @Before fun start() {
        HostKeyStore.install()
        api = ApiServer.start()
        // setup() runs the activity through create, start and resume, so the key store and server
        // are started first for those callbacks to find them.
        controller.setup()
        settle()
    }

    @After fun stop() = api.stop()

    /** Lets background work finish and the main looper follow, until the condition holds. */
    private fun settle(ms: Long = 600, until: () -> Boolean = { false }) {
        val end = System.nanoTime() + Duration.ofMillis(ms).toNanos()
        // With the default until, which always returns false, the loop runs for the whole ms. Each
        // 50 ms pass sleeps in real time so background threads progress, then advances the main
        // looper by 50 ms to run what they posted.
        while (System.nanoTime() < end && !until()) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun await(condition: () -> Boolean) {
        // Gives the condition up to ten seconds and then asserts it, so a timeout fails the test
        // instead of passing silently.
        settle(10_000, condition)
        assertTrue(condition())
    }

    private fun text(id: Int, root: View = activity.window.decorView) = root.findViewById<TextView>(id).text.toString()
    private fun tap(id: Int, root: View = activity.window.decorView) = root.findViewById<View>(id).performClick()
    /**
     * Views inside the most recently shown dialog are reached through its window's decor view.
     */
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView
    private fun string(id: Int) = activity.getString(id)

    /** Buys through the dialog; the test marks the order paid and the check on resume installs it. */
    private fun buyAndPay() {
        tap(R.id.buy_subscription_button)
        dialog().findViewById<EditText>(R.id.customer_email_input).setText("user@example.com")
        tap(R.id.pay_subscription_button, dialog())
        // The order id shows up in paymentSecrets once the order request returns. markPaid must
        // accept that id, returning true, before the check on resume can find the order paid.
        await { activity.paymentSecrets.get("pending_order_id") != null }
        assertTrue(api.markPaid(activity.paymentSecrets.get("pending_order_id")))
        controller.pause().resume()
        await { text(R.id.access_state_title) == string(R.string.faster_access_active) }
    }

    /** Taps connect; the user allows the VPN when the system asks, and the tunnel comes up. */
    private fun connect() {
        tap(R.id.connect_button)
        // The first connect starts the system VPN consent activity for a result.
        await { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        // After consent, VpnService.prepare reports the app as already prepared by returning null,
        // so the tunnel can start without asking again.
        ShadowVpnService.setPrepareResult(null)
        // Feeding RESULT_OK back with the same intent completes the request the activity is
        // waiting on.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun opensInNoSubscriptionStateAndBackRestoresTheScreen() {
        assertEquals(string(R.string.faster_no_subscription_short), text(R.id.status_title))
        assertEquals(string(R.string.faster_subscription_required_pill), text(R.id.status_pill))
        assertEquals(string(R.string.faster_no_subscription_short), text(R.id.remaining_days))
        assertEquals(string(R.string.faster_activate_to_start), text(R.id.access_expiry_value))
        // Link a computer is hidden, and a tap without a subscription does nothing.
        assertEquals(View.GONE, activity.linkComputerButton.visibility)
        tap(R.id.link_computer_button)
        settle()
        assertFalse(activity.deviceLinkInProgress)
        assertNull(ShadowDialog.getLatestDialog())
        // Hiding the main screen and pressing back shows it again instead of leaving. Only a
        // second back, with the main screen visible, finishes the activity.
        activity.mainScreen.visibility = View.GONE
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, activity.mainScreen.visibility)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun accessCodeIsCheckedThenRefusedByTheActivationServer() {
        val input = activity.accessCodeInput
        input.setText("abc")
        // The editor Done action submits the code, and three letters fail the format check before
        // any request is made.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(string(R.string.faster_invalid_activation_code), input.error)
        input.setText("abcd-efgh-jkmn")
        tap(R.id.access_activate_button)
        // The typed code is uppercased and given the FAST- prefix before it is sent, so
        // abcd-efgh-jkmn becomes FAST-ABCD-EFGH-JKMN.
        assertEquals("FAST-ABCD-EFGH-JKMN", input.text.toString())
        // The server's not-found answer shows both as a toast and as the field error. The button
        // is then enabled again and the in-progress flag cleared.
        await { ShadowToast.getTextOfLatestToast() == string(R.string.faster_code_not_found) }
        assertEquals(string(R.string.faster_code_not_found), input.error)
        assertTrue(activity.accessActivateButton.isEnabled && !activity.activationInProgress)
    }

    @Test
    fun buyCreatesAnOrderOpensItsPageAndTheCheckKeepsItPending() {
        tap(R.id.buy_subscription_button)
        val email = dialog().findViewById<EditText>(R.id.customer_email_input)
        email.setText("not-an-email")
        tap(R.id.pay_subscription_button, dialog())
        // The malformed address is refused at the field, before any order is created.
        assertEquals(string(R.string.faster_invalid_email), email.error)
        email.setText("User@Example.com")
        // The Done action on the email field submits as well.
        email.onEditorAction(EditorInfo.IME_ACTION_DONE)
        await { shadowOf(activity).peekNextStartedActivity() != null }
        // The order's page opens as a started intent whose URL points at the local server.
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("https://127.0.0.1:"))
        assertEquals("user@example.com", activity.activationPreferences.getString("customer_email", null))
        controller.pause().resume()
        // The order is never marked paid. After the check on resume the screen shows the waiting
        // state, and the claim token stays stored.
        settle(1500)
        assertEquals(string(R.string.faster_payment_waiting), text(R.id.access_state_title))
        assertTrue(activity.paymentSecrets.get("pending_claim_token") != null)
    }

    @Test
    fun paidOrderIsInstalledByTheCheck() {
        buyAndPay()
        // The installed tunnel's name is recorded under activated_tunnel and shown as the profile
        // name. It must exist in the tunnel manager, the pending order id is cleared, a device
        // token is kept, and the link button becomes visible.
        val name = activity.activationPreferences.getString("activated_tunnel", null)!!
        assertEquals(name, text(R.id.profile_name))
        assertTrue(text(R.id.remaining_days).startsWith("Paid until "))
        assertTrue(runBlocking { Application.getTunnelManager().getTunnels().indexOfKey(name) } >= 0)
        assertNull(activity.paymentSecrets.get("pending_order_id"))
        assertTrue(activity.paymentSecrets.get("device_token") != null)
        assertEquals(View.VISIBLE, activity.linkComputerButton.visibility)
    }

    @Test
    fun connectBringsTheTunnelUpAndDisconnectDown() {
        buyAndPay()
        // Declining the VPN prompt leaves the tunnel down and asks no more.
        tap(R.id.connect_button)
        await { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val declined = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(declined.intent, Activity.RESULT_CANCELED, null)
        settle()
        // No new request with the declined request's code follows, so the prompt is not raised
        // again on its own.
        assertFalse(shadowOf(activity).peekNextStartedActivityForResult()?.requestCode == declined.requestCode)
        assertEquals(Tunnel.State.DOWN, activity.currentTunnel!!.state)
        connect()
        await { text(R.id.status_title) == string(R.string.black_vpn_state_on) }
        assertEquals(Tunnel.State.UP, activity.currentTunnel!!.state)
        // A second tap on the same button, now with the tunnel up, disconnects.
        tap(R.id.connect_button)
        await { text(R.id.status_title) == string(R.string.black_vpn_state_off) }
        assertEquals(Tunnel.State.DOWN, activity.currentTunnel!!.state)
    }

    @Test
    fun connectWithoutTunnelScrollsAndWithAnExpiredOneAsksForSubscription() {
        activity.accessCodeInput.requestFocus()
        // With focus in the access code field and the view at the top, connecting without a tunnel
        // scrolls the main screen, so scrollY ends above zero.
        activity.mainScreen.scrollTo(0, 0)
        tap(R.id.connect_button)
        settle()
        assertTrue(activity.mainScreen.scrollY > 0)

        val config = Config.parse("[Interface]\nPrivateKey = k=\n\n[Peer]\nPublicKey = p=\nAllowedIPs = 0.0.0.0/0\n".byteInputStream())
        val tunnel = runBlocking { Application.getTunnelManager().create("OLD", config) }
        // Marks OLD as the activated tunnel with an expiry one second in the past, then waits 1.5
        // s before the tap.
        activity.activationPreferences.edit().putString("activated_tunnel", "OLD")
            .putLong(FasterActivity.expiryKey("OLD"), System.currentTimeMillis() - 1000).commit()
        settle(1500)
        tap(R.id.connect_button)
        settle()
        // Connecting with an expired subscription shows the expired title and leaves the tunnel
        // down.
        assertEquals(string(R.string.faster_subscription_expired_short), text(R.id.status_title))
        assertEquals(Tunnel.State.DOWN, tunnel.state)
    }

    @Test
    fun linkComputerShowsTheCodeWithItsCountdownAndCopiesIt() {
        buyAndPay()
        tap(R.id.link_computer_button)
        await { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.link_code_value) != null }
        val code = text(R.id.link_code_value, dialog())
        assertTrue(LINK_CODE.matches(code))
        assertTrue(text(R.id.link_code_countdown, dialog()).startsWith("Expires in "))
        // Copy puts exactly the shown code on the clipboard and confirms it with a toast.
        tap(R.id.link_code_copy_button, dialog())
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(string(R.string.black_vpn_link_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bypassSwitchSavesAndRestartsTheRunningTunnel() {
        buyAndPay()
        connect()
        await { activity.currentTunnel?.state == Tunnel.State.UP }
        // Records the property id of each change the tunnel reports after it is up.
        val fields = mutableListOf<Int>()
        activity.currentTunnel!!.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                fields += propertyId
            }
        })
        tap(R.id.local_sites_switch)
        // Waits until the switch reads checked and enabled. By then the setting is saved, the
        // tunnel has reported exactly two changes with the same property id, and it is UP.
        await { activity.localSitesSwitch.isChecked && activity.localSitesSwitch.isEnabled }
        assertTrue(activity.activationPreferences.getBoolean("local_sites_bypass", false))
        assertEquals(listOf(44, 44), fields)
        assertEquals(Tunnel.State.UP, activity.currentTunnel!!.state)
    }

    @Test
    fun localSitesInfoExplainsTheBypass() {
        tap(R.id.local_sites_info_button)
        // The info button opens a dialog whose standard message view holds the bypass explanation.
        assertEquals(string(R.string.black_vpn_local_sites_message), text(android.R.id.message, dialog()))
    }

    @Test
    fun menuOpensBuyActivateHelpAndSupport() {
        // With checkActivities on, Robolectric throws when a started intent resolves to no
        // activity, so anything the menu starts must resolve.
        shadowOf(activity.application).checkActivities(true)
        tap(R.id.settings_button)
        // The menu is opened again before each entry is chosen.
        tap(R.id.menu_help_button, dialog())
        val help = ShadowDialog.getLatestDialog()
        tap(R.id.help_close_button, dialog())
        assertFalse(help.isShowing)
        tap(R.id.settings_button)
        tap(R.id.menu_support_button, dialog())
        // Support copies the support address to the clipboard and says so in a toast.
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(string(R.string.black_vpn_support_email), clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(string(R.string.black_vpn_support_email_copied), ShadowToast.getTextOfLatestToast())
        tap(R.id.settings_button)
        tap(R.id.menu_buy_button, dialog())
        assertTrue(dialog().findViewById<View>(R.id.customer_email_input) != null)
        // Buy opens the email dialog, which is dismissed here before the menu is opened again.
        ShadowDialog.getLatestDialog().dismiss()
        tap(R.id.settings_button)
        val menu = ShadowDialog.getLatestDialog()
        tap(R.id.menu_activate_button, dialog())
        // Activate closes the menu and reveals the access section.
        assertFalse(menu.isShowing)
        assertEquals(View.VISIBLE, activity.accessSection.visibility)
    }

    @Test
    fun activationAndPaymentErrorsMapToTheirTexts() {
        // Activation errors are chosen by the server's message text. A message matching none of
        // the known cases, such as Server busy, falls back to the generic activation failure.
        mapOf(
            "Access code X not found" to R.string.faster_code_not_found,
            "Subscription expired" to R.string.faster_subscription_expired,
            "Code revoked" to R.string.faster_subscription_revoked,
            "Device limit reached" to R.string.faster_device_limit,
            "Server busy" to R.string.faster_activation_failed,
        ).forEach { (message, text) ->
            activity.showActivationError(ActivationException(message))
            assertEquals(string(text), activity.accessCodeInput.error)
        }
        // A timeout and an SSL handshake failure get their own texts even though both are
        // IOExceptions, while a plain IOException is a network failure. PaymentException is told
        // apart by status: 422 rejected, 409 retry shortly, 429 rate limited, 503 provider
        // unavailable and 500 server failure. Any other exception gets the generic creation
        // failure.
        mapOf(
            SocketTimeoutException() to R.string.faster_payment_timeout,
            SSLHandshakeException("x") to R.string.faster_payment_secure_connection_failed,
            IOException() to R.string.faster_payment_network_failed,
            PaymentException("x", 422) to R.string.faster_payment_request_rejected,
            PaymentException("x", 409) to R.string.faster_payment_retry_shortly,
            PaymentException("x", 429) to R.string.faster_payment_rate_limited,
            PaymentException("x", 503) to R.string.faster_payment_provider_unavailable,
            PaymentException("x", 500) to R.string.faster_payment_server_failed,
            IllegalStateException() to R.string.faster_payment_creation_failed,
        ).forEach { (error, text) -> assertEquals(string(text), activity.paymentFailureMessage(error)) }
    }

    @Test
    fun tunnelNamesAreCleanedAndTakenNamesGetASuffix() = runBlocking {
        val config = "[Interface]\nPrivateKey = k=\n\n[Peer]\nPublicKey = p=\nAllowedIPs = 0.0.0.0/0\n"
        // Taking MY-VPN-US first forces the suffix.
        Application.getTunnelManager().create("MY-VPN-US", parseTunnelConfig(config))
        // The requested name is trimmed and uppercased, and spaces and slashes become hyphens, so
        // " my vpn/us " becomes MY-VPN-US. That name is taken, so -2 is appended.
        val created = activity.createOrReplaceTunnel(config, " my vpn/us ", 1L)
        assertEquals("MY-VPN-US-2", created.name)
        // The activated tunnel is reused under its name, with the new expiry.
        assertEquals(created, activity.createOrReplaceTunnel(config, "other", 5L))
        assertEquals(5L, activity.activationPreferences.getLong(FasterActivity.expiryKey("MY-VPN-US-2"), 0L))
        // Once activated_tunnel is removed, a new tunnel is made. A name of only hyphens falls
        // back to BLACK-US.
        activity.activationPreferences.edit().remove("activated_tunnel").commit()
        assertEquals("BLACK-US", activity.createOrReplaceTunnel(config, "---", 1L).name)
    }

    @Test
    fun speedsComeFromCounterGrowthOverElapsedTime() {
        activity.updateSpeedValues(0, 0)
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000))
        // One second after zero counters, 1,250,000 bytes down and 250,000 up give 10,0 and 2,0.
        // That is bytes × 8 over the elapsed seconds, in millions, with a comma as the decimal
        // separator.
        activity.updateSpeedValues(1_250_000, 250_000)
        assertEquals("10,0", text(R.id.download_value))
        assertEquals("2,0", text(R.id.upload_value))
        // A counter that went backwards gives no speed.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000))
        activity.updateSpeedValues(0, 500_000)
        assertEquals("0,0", text(R.id.upload_value))
    }
}
