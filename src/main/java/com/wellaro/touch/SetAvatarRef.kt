package com.wellaro.touch

/**
 * Bound reference to AppViewModel.setAvatar (emoji + color).
 */
internal class SetAvatarRef(private val receiver: Any) : Function2<String, Int, Unit> {
    /**
     * p1 is the emoji and p2 the color, matching the (String, I) signature.
     */
    override fun invoke(p1: String, p2: Int) = (receiver as AppViewModel).setAvatar(p1, p2)
}
