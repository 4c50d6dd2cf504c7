package com.wellaro.touch

/**
 * Bound reference to AppViewModel.disableLock (pin + result callback).
 */
internal class DisableLockRef(private val receiver: Any) : Function2<String, (Boolean) -> Unit, Unit> {
    /**
     * p2 is forwarded unchanged as disableLock's result callback; this reference never calls it.
     */
    override fun invoke(p1: String, p2: (Boolean) -> Unit) =
        (receiver as AppViewModel).disableLock(p1, p2)
}
