package org.amnezia.awg.model

import androidx.databinding.BaseObservable
import org.amnezia.awg.backend.Statistics
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

/**
 * A tunnel as the screens see it. Changes go through the manager; a state change notifies field
 * 44, the id the list item binding reads the up state for.
 */
class ObservableTunnel internal constructor(
    private val manager: TunnelManager,
    override val name: String,
    config: Config,
    state: Tunnel.State
) : BaseObservable(), Tunnel {
    var state: Tunnel.State = state
        private set

    internal var config: Config = config
        private set

    /** An interface that is up counts as connected; the device has no handshake to wait for. */
    val connectionStatus: ConnectionStatus
        get() = if (state == Tunnel.State.UP) ConnectionStatus.CONNECTED else ConnectionStatus.DISCONNECTED

    suspend fun setStateAsync(state: Tunnel.State): Tunnel.State = manager.setTunnelState(this, state)

    suspend fun setConfigAsync(config: Config): Config = manager.setTunnelConfig(this, config)

    suspend fun getStatisticsAsync(): Statistics = manager.getTunnelStatistics(this)

    internal fun onStateChanged(state: Tunnel.State) {
        if (this.state == state) return
        this.state = state
        notifyPropertyChanged(44)
    }

    internal fun onConfigChanged(config: Config) {
        this.config = config
    }

    enum class ConnectionStatus { DISCONNECTED, CONNECTED }
}
