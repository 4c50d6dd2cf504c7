package com.wellaro.touch

/**
 * Bound reference to AppViewModel.setDisplayName.
 */
internal class SetDisplayNameRef(private val receiver: Any) : Function1<String, Unit> {
    /**
     * Receiver must be an AppViewModel; otherwise this cast throws ClassCastException on each
     * invoke.
     */
    override fun invoke(p1: String) = (receiver as AppViewModel).setDisplayName(p1)
}
