package com.wellaro.touch

/**
 * Two messages with the same text and flag compare equal.
 */
data class UiMsg(val text: String, val isError: Boolean)
