/*
 * Checks that tapping the tunnel list twice opens only one add sheet, and that the sheet's add
 * button stores a tunnel through the app's tunnel manager and closes the sheet. It also checks
 * that a config the parser rejects adds nothing and shows the parse error in a toast.
 */
package org.amnezia.awg.fragment

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.faster.vpn1.R
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddTunnelsSheetTest {
    /**
     * Runs the main looper and then tests done, up to 200 times with 10 ms sleeps between tries,
     * which allows about two seconds. On timeout it returns quietly, so the assertion that follows
     * is what fails.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    private fun tunnelNames() = runBlocking { Application.getTunnelManager().getTunnels().map { it.name } }

    @Test
    fun addButtonOpensOneSheetAndItsAnswerCreatesTheTunnel() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = TunnelListFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // The sheets hosted by this fragment; answer relies on there being exactly one, because
        // single() throws otherwise.
        fun sheets() = fragment.childFragmentManager.fragments.filterIsInstance<AddTunnelsSheet>()
        fun answer(name: String, config: String) {
            val content = sheets().single().requireView()
            content.findViewById<EditText>(R.id.add_tunnel_name).setText(name)
            content.findViewById<EditText>(R.id.add_tunnel_config).setText(config)
            content.findViewById<View>(R.id.add_tunnel_button).performClick()
        }

        // Two taps in a row: the assertion below expects the second tap to leave the open sheet
        // alone instead of stacking another.
        fragment.requireView().performClick()
        fragment.requireView().performClick()
        assertEquals(1, sheets().size)

        answer("home", "[Interface]\nAddress = 10.0.0.2/32\n[Peer]\nAllowedIPs = 0.0.0.0/0\n")
        idleUntil { "home" in tunnelNames() }
        assertEquals(listOf("home"), tunnelNames())
        // A successful add also dismisses the sheet, so the next tap opens a fresh one for answer
        // to find.
        assertTrue(sheets().isEmpty())

        // A bad config creates nothing and toasts the parse error.
        fragment.requireView().performClick()
        answer("bad", "AllowedIPs = 0.0.0.0/0")
        idleUntil { ShadowToast.getLatestToast() != null }
        // The toast must carry the parser's message about the AllowedIPs line, and the list must
        // still hold only the first tunnel.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("AllowedIPs"))
        assertEquals(listOf("home"), tunnelNames())
    }
}
