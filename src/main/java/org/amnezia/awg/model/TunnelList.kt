package org.amnezia.awg.model

/**
 * The manager's tunnels in the order they were loaded or created, looked up by name.
 */
class TunnelList : ArrayList<ObservableTunnel>() {
    /** The index of the tunnel with this name, or -1. */
    fun indexOfKey(key: String): Int = indexOfFirst { it.name == key }
}
