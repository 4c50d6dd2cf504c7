/*
 * Immutable record of one connection, holding the other party's id and name plus role and status
 * as strings.
 */
package com.wellaro.touch.net

data class Connection(
    val id: String,
    val otherId: String,
    val otherName: String,
    val role: String,
    val status: String
)
