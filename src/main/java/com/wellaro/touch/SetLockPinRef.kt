package com.wellaro.touch

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to AppViewModel.setLockPin.
 */
internal class SetLockPinRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "setLockPin",
        "setLockPin(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    /**
     * A non-AppViewModel receiver fails here at call time, not at construction.
     */
    override fun invoke(p1: String) = (receiver as AppViewModel).setLockPin(p1)
}
