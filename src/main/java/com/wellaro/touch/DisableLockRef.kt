package com.wellaro.touch

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to AppViewModel.disableLock (pin + result callback).
 */
internal class DisableLockRef(receiver: Any) :
    FunctionReferenceImpl(2, receiver, AppViewModel::class.java, "disableLock",
        "disableLock(Ljava/lang/String;Lkotlin/jvm/functions/Function1;)V", 0),
    Function2<String, (Boolean) -> Unit, Unit> {
    /**
     * p2 is forwarded unchanged as disableLock's result callback; this reference never calls it.
     */
    override fun invoke(p1: String, p2: (Boolean) -> Unit) =
        (receiver as AppViewModel).disableLock(p1, p2)
}
