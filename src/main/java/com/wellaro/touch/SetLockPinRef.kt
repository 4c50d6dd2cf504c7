package com.wellaro.touch

/**
 * Bound reference to AppViewModel.setLockPin.
 */
internal class SetLockPinRef(private val receiver: Any) : Function1<String, Unit> {
    /**
     * A non-AppViewModel receiver fails here at call time, not at construction.
     */
    override fun invoke(p1: String) = (receiver as AppViewModel).setLockPin(p1)
}
