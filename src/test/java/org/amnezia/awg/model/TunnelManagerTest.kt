/*
 * Tests the tunnel manager against a TunnelDevice that the test can inspect. A created tunnel must
 * be listed and must be read back from the stored files after the app starts again. Setting a
 * tunnel's state must bring it up and down on the device, with statistics and change notifications
 * following. The local-sites bypass preference must decide which IPv4 prefixes and apps are
 * excluded when the tunnel comes up. The first test uses Application's shared manager; the others
 * build their own, so the device they query is the one the manager drives.
 */
package org.amnezia.awg.model

import android.content.Context
import android.os.Looper
import androidx.databinding.Observable
import app.faster.vpn1.R
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.Application
import org.amnezia.awg.backend.LocalSitesRoutePolicy
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.TunnelBackend
import org.amnezia.awg.backend.TunnelDevice
import org.amnezia.awg.config.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TunnelManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val device = TunnelDevice()
    /**
     * One peer with two AllowedIPs ranges; the bypass test expects exactly these as the included
     * routes.
     */
    private val config = Config.parse(
        "[Interface]\nPrivateKey = k=\nAddress = 10.8.0.2/32\n\n[Peer]\nPublicKey = p=\nAllowedIPs = 0.0.0.0/0, 10.0.0.0/8\n".byteInputStream()
    )

    /**
     * Each call makes a fresh manager over the app's files directory and this test's device.
     */
    private fun manager() = TunnelManager(ConfigStore(app.filesDir), TunnelBackend(app, device))

    @Test
    fun createdTunnelIsListedAndSurvivesRestart() = runBlocking {
        val created = Application.getTunnelManager().create("T1", config)
        assertEquals(listOf(created), Application.getTunnelManager().getTunnels().toList())
        // A second start makes a new manager over the same files.
        app.onCreate()
        val tunnels = Application.getTunnelManager().getTunnels()
        val loaded = tunnels[tunnels.indexOfKey("T1")]
        // A different object shows that the tunnel was rebuilt from storage rather than kept in
        // memory. It comes back DOWN, with a config that prints the same text.
        assertTrue(loaded !== created)
        assertEquals(Tunnel.State.DOWN, loaded.state)
        assertEquals(config.toText(), loaded.config.toText())
        // An unknown name gives -1 rather than throwing.
        assertEquals(-1, tunnels.indexOfKey("T2"))
    }

    @Test
    fun goesUpAndDownThroughTheBackendWithStatistics() = runBlocking {
        val tunnel = manager().create("T1", config)
        // Collects the ids of the tunnel's property notifications across the up and down changes.
        val fields = mutableListOf<Int>()
        tunnel.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                fields += propertyId
            }
        })
        tunnel.setStateAsync(Tunnel.State.UP)
        assertTrue(device.isUp("T1"))
        assertEquals(ObservableTunnel.ConnectionStatus.CONNECTED, tunnel.connectionStatus)
        val start = tunnel.getStatisticsAsync().totalRx()
        // Two seconds of main-looper time must pass before the received total grows past the first
        // reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val stats = tunnel.getStatisticsAsync()
        assertEquals(setOf("p="), stats.stats.keys)
        assertTrue(stats.totalRx() > start && stats.totalTx() > 0)
        // With one peer, the tunnel's total received bytes equal that peer's rxBytes.
        assertEquals(stats.stats.getValue("p=").rxBytes, stats.totalRx())

        // TOGGLE on a tunnel that is up takes it down.
        tunnel.setStateAsync(Tunnel.State.TOGGLE)
        assertFalse(device.isUp("T1"))
        assertEquals(Tunnel.State.DOWN, tunnel.state)
        assertEquals(0L, tunnel.getStatisticsAsync().totalRx())
        // Two notifications arrive across the two state changes, and both carry the same property
        // id.
        assertEquals(listOf(44, 44), fields)
    }

    @Test
    fun bypassExcludesShippedV4PrefixesAndListedAppsOnlyWhenOn() = runBlocking {
        val tunnel = manager().create("T1", config)
        tunnel.setStateAsync(Tunnel.State.UP)
        // While the preference is unset, nothing is excluded and no app bypasses the tunnel.
        assertTrue(device.get("T1").plan.excluded.isEmpty())
        assertTrue(device.get("T1").bypassedApplications.isEmpty())

        // commit writes at once, before the restart below reads the flag.
        app.getSharedPreferences(LocalSitesRoutePolicy.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(LocalSitesRoutePolicy.PREFERENCE_ENABLED, true).commit()
        // The tunnel is taken down and up again so that the enabled policy is applied at bring-up.
        tunnel.setStateAsync(Tunnel.State.DOWN)
        tunnel.setStateAsync(Tunnel.State.UP)
        val shipped = LocalSitesRoutePolicy.readNetworks(app.resources.openRawResource(R.raw.local_sites_v4))
        val up = device.get("T1")
        assertTrue(shipped.isNotEmpty())
        // When the bypass is on, the excluded routes equal the shipped IPv4 list, the included
        // routes stay the peer's AllowedIPs, and the bypassed apps are the policy's fixed list.
        assertEquals(shipped, up.plan.excluded)
        assertEquals(config.peers[0].allowedIps, up.plan.included)
        assertEquals(LocalSitesRoutePolicy.DIRECT_APPLICATIONS, up.bypassedApplications)
    }
}
