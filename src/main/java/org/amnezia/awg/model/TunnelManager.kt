package org.amnezia.awg.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.Statistics
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.TunnelBackend
import org.amnezia.awg.config.Config

/**
 * Keeps the app's tunnels. The stored configs start loading when the manager is made, so every
 * tunnel saved before a restart is listed again, down. File and device work runs on the IO
 * dispatcher; the list and the tunnels' fields change on the caller's thread.
 */
class TunnelManager(private val store: ConfigStore, private val backend: TunnelBackend) {
    private val tunnels = CoroutineScope(Dispatchers.IO).async {
        TunnelList().apply {
            for (name in store.enumerate()) add(ObservableTunnel(this@TunnelManager, name, store.load(name), Tunnel.State.DOWN))
        }
    }

    suspend fun getTunnels(): TunnelList = tunnels.await()

    suspend fun create(name: String, config: Config): ObservableTunnel {
        val list = getTunnels()
        withContext(Dispatchers.IO) { store.save(name, config) }
        return ObservableTunnel(this, name, config, Tunnel.State.DOWN).also { list.add(it) }
    }

    internal suspend fun setTunnelState(tunnel: ObservableTunnel, state: Tunnel.State): Tunnel.State {
        val newState = withContext(Dispatchers.IO) { backend.setState(tunnel, state, tunnel.config) }
        tunnel.onStateChanged(newState)
        return newState
    }

    /** The new config is saved, and applied at once when the tunnel is up. */
    internal suspend fun setTunnelConfig(tunnel: ObservableTunnel, config: Config): Config {
        withContext(Dispatchers.IO) {
            store.save(tunnel.name, config)
            if (tunnel.state == Tunnel.State.UP) backend.setState(tunnel, Tunnel.State.UP, config)
        }
        tunnel.onConfigChanged(config)
        return config
    }

    internal suspend fun getTunnelStatistics(tunnel: ObservableTunnel): Statistics =
        withContext(Dispatchers.IO) { backend.getStatistics(tunnel) }
}
