package org.amnezia.awg

import org.amnezia.awg.backend.TunnelBackend
import org.amnezia.awg.backend.TunnelDevice
import org.amnezia.awg.model.ConfigStore
import org.amnezia.awg.model.TunnelManager

/**
 * The app's Application. On start it makes the tunnel manager over the configs stored in the
 * files dir, with the backend that drives the tunnel device.
 */
class Application : android.app.Application() {
    override fun onCreate() {
        super.onCreate()
        tunnelManager = TunnelManager(ConfigStore(filesDir), TunnelBackend(this, TunnelDevice()))
    }

    companion object {
        private lateinit var tunnelManager: TunnelManager

        @JvmStatic
        fun getTunnelManager(): TunnelManager = tunnelManager
    }
}
