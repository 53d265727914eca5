/*
 * Maps each tunnel name to <name>.conf in one directory: names are listed sorted, loaded through
 * Config.parse and saved as Config.toText.
 */
package org.amnezia.awg.model

import java.io.File
import org.amnezia.awg.config.Config

/**
 * Tunnel configs kept as "<name>.conf" text files in one directory.
 */
class ConfigStore(private val dir: File) {
    /**
     * listFiles gives null when the directory can't be read, which becomes an empty list.
     */
    fun enumerate(): List<String> =
        dir.listFiles { file -> file.name.endsWith(".conf") }.orEmpty().map { it.name.removeSuffix(".conf") }.sorted()

    fun load(name: String): Config = File(dir, "$name.conf").inputStream().use { Config.parse(it) }

    fun save(name: String, config: Config) = File(dir, "$name.conf").writeText(config.toText())
}
