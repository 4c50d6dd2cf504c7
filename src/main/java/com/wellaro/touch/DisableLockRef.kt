package com.wellaro.touch

/**
 * Bound reference to AppViewModel.disableLock (pin + result callback).
 */
internal class DisableLockRef(private val receiver: AppViewModel) : Function2<String, (Boolean) -> Unit, Unit> {
    /**
     * onResult is forwarded unchanged as disableLock's result callback; this reference never calls
     * it.
     */
    override fun invoke(pin: String, onResult: (Boolean) -> Unit) =
        receiver.disableLock(pin, onResult)
}
