package org.amnezia.awg.activity

/** Visual state of the connection toggle. */
enum class SwitchVisualState {
  /**
   * Ordinals follow declaration order, so reordering changes ordinal values and comparisons.
   */
  OFF,
  CONNECTING,
  ON,
  SUBSCRIPTION_REQUIRED
}
