/*
 * Connection states the relay client reports through its onState callback.
 */
package com.wellaro.touch.net

enum class RelayState { Disconnected, Connecting, Connected }
