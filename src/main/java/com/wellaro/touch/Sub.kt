package com.wellaro.touch

/**
 * Declaration order fixes each value's ordinal, so reordering changes ordinal-based use.
 */
enum class Sub { None, Devices, Control, Connections }
