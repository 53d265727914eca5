/*
 * Parses tunnel config text by encoding it as UTF-8 bytes and passing a stream of them to
 * Config.parse.
 */
package org.amnezia.awg.activity

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets

import org.amnezia.awg.config.Config

internal fun parseTunnelConfig(configText: String): Config {
    return Config.parse(ByteArrayInputStream(configText.toByteArray(StandardCharsets.UTF_8)))
}
