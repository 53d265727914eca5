/*
 * Exercises three pieces. Config.parse splits text into interface lines and peers,
 * InetNetwork.parse reads an address with its prefix, and LocalSitesRoutePolicy reads network
 * lists and plans which local networks to exclude from a parsed config.
 */
package org.amnezia.awg.config

import org.amnezia.awg.backend.LocalSitesRoutePolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigTest {
    private fun parse(text: String) = Config.parse(text.byteInputStream())
    private fun net(text: String) = InetNetwork.parse(text)
    private fun nets(vararg texts: String) = texts.map(::net)

    @Test
    fun parsesSectionsAndRefusesBadLines() {
        // Interface lines are kept as written, and a lowercase [peer] header starts a second peer.
        // The trailing # comment after AllowedIPs is dropped.
        val config = parse("# profile\n[Interface]\nPrivateKey = k=\nJc = 4\n\n[Peer]\nPublicKey = a=\nAllowedIPs = 0.0.0.0/0, ::/0 # all\n[peer]\nAllowedIPs = 10.0.0.0/8\n")
        assertEquals(listOf("PrivateKey = k=", "Jc = 4"), config.interfaceLines)
        assertEquals(listOf(nets("0.0.0.0/0", "::/0"), nets("10.0.0.0/8")), config.peers.map { it.allowedIps })
        assertEquals("a=", config.peers[0].publicKey)
        // Writing with toText and parsing again yields the same allowed networks.
        assertEquals(config.peers.map { it.allowedIps }, parse(config.toText()).peers.map { it.allowedIps })
        // Each bad input fails: a key before any section, a line without =, an unknown section and
        // an IPv4 prefix over 32.
        for (bad in listOf("PrivateKey = k=\n", "[Interface]\nPrivateKey\n", "[Wireless]\nA = b\n", "[Peer]\nAllowedIPs = 10.0.0.0/40\n")) {
            assertThrows(bad, ParseException::class.java) { parse(bad) }
        }
    }

    @Test
    fun parsesNetworks() {
        val v4 = net("10.1.2.0/24")
        assertEquals(listOf(10, 1, 2, 0), v4.address.address.map { it.toInt() })
        assertEquals(24, v4.mask)
        // Without a prefix the full length applies, 32 for IPv4 and 128 for IPv6.
        assertEquals(32, net("10.1.2.3").mask)
        val v6 = net("fd00::1/64")
        assertEquals(16, v6.address.address.size)
        assertEquals(64, v6.mask)
        assertEquals(128, net("2001:db8::").mask)
        // Equality and hash go by the address value, not its spelling, so fd00:0::1 equals
        // fd00::1. A different prefix makes the networks unequal.
        assertEquals(net("fd00:0::1/64"), v6)
        assertEquals(net("fd00:0::1/64").hashCode(), v6.hashCode())
        assertFalse(net("fd00::1/63") == v6)
        for (bad in listOf("10.0.0.0/33", "::/129", "10.0.0.0/-1", "10.0.0.0/x", "10.0.0.256", "10.0.0", "not-an-address/8", "fd00::g")) {
            assertThrows(bad, ParseException::class.java) { net(bad) }
        }
    }

    @Test
    fun readNetworksSkipsCommentsBlanksAndDuplicatesAndFailsWhole() {
        val read = LocalSitesRoutePolicy.readNetworks("# list\n\n10.0.0.0/8\n  10.0.0.0/8  \n\t\n::/0\n".byteInputStream())
        assertEquals(nets("10.0.0.0/8", "::/0"), read)
        // One bad line fails the whole read instead of returning the good lines.
        assertThrows(ParseException::class.java) {
            LocalSitesRoutePolicy.readNetworks("10.0.0.0/8\n10.0.0/8\n".byteInputStream())
        }
    }

    @Test
    fun buildPlanExcludesPerAddressFamilyWithADefaultRoute() {
        val v4 = nets("10.0.0.0/8")
        val v6 = nets("fd00::/8")
        fun plan(allowed: String, enabled: Boolean = true) =
            LocalSitesRoutePolicy.buildPlan(parse("[Peer]\nAllowedIPs = $allowed\n"), enabled, v4, v6)
        // A family's local networks are excluded only when that family has a default route, and
        // included keeps the allowed list unchanged.
        assertEquals(v4, plan("0.0.0.0/0, 192.168.0.0/16").excluded)
        assertEquals(nets("0.0.0.0/0", "192.168.0.0/16"), plan("0.0.0.0/0, 192.168.0.0/16").included)
        assertEquals(v6, plan("::/0").excluded)
        assertEquals(v4 + v6, plan("0.0.0.0/0, ::/0").excluded)
        // With the bypass off nothing is excluded. Without any default route, sawDefaultRoute
        // stays false.
        assertTrue(plan("0.0.0.0/0, ::/0", enabled = false).excluded.isEmpty())
        plan("192.168.0.0/16").let {
            assertTrue(it.excluded.isEmpty())
            assertFalse(it.sawDefaultRoute)
        }
    }
}
