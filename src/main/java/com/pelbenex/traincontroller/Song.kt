/*
 * Holds one song; toString returns only name, so list widgets show that.
 */
package com.pelbenex.traincontroller

internal data class Song(
    val songPack: Boolean=false,
    val music: String,
    val name: String,
    val filename: String
) {
    override fun toString(): String {
        return name
    }
}
