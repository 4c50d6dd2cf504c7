package com.wellaro.touch

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to AppViewModel.setDisplayName.
 */
internal class SetDisplayNameRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "setDisplayName",
        "setDisplayName(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    /**
     * Receiver must be an AppViewModel; otherwise this cast throws ClassCastException on each
     * invoke.
     */
    override fun invoke(p1: String) = (receiver as AppViewModel).setDisplayName(p1)
}
