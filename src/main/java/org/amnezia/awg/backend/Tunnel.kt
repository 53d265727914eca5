package org.amnezia.awg.backend

/**
 * A tunnel as the backend sees it: the name the device knows it by. TOGGLE asks for the opposite
 * of the current state.
 */
interface Tunnel {
    val name: String

    enum class State { DOWN, TOGGLE, UP }
}
