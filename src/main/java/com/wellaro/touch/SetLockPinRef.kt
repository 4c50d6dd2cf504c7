/*
 * Adapts an AppViewModel into a String-to-Unit function that hands each pin straight to
 * setLockPin.
 */
package com.wellaro.touch

/**
 * Bound reference to AppViewModel.setLockPin.
 */
internal class SetLockPinRef(private val receiver: AppViewModel) : Function1<String, Unit> {
    override fun invoke(pin: String) = receiver.setLockPin(pin)
}
