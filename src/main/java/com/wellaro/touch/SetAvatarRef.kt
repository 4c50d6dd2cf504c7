package com.wellaro.touch

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to AppViewModel.setAvatar (emoji + color).
 */
internal class SetAvatarRef(receiver: Any) :
    FunctionReferenceImpl(2, receiver, AppViewModel::class.java, "setAvatar",
        "setAvatar(Ljava/lang/String;I)V", 0), Function2<String, Int, Unit> {
    /**
     * p1 is the emoji and p2 the color, matching the (String, I) signature.
     */
    override fun invoke(p1: String, p2: Int) = (receiver as AppViewModel).setAvatar(p1, p2)
}
