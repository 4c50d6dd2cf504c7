package com.wellaro.touch

/**
 * Bound reference to AppViewModel.setAvatar (emoji + color).
 */
internal class SetAvatarRef(private val receiver: AppViewModel) : Function2<String, Int, Unit> {
    override fun invoke(emoji: String, color: Int) = receiver.setAvatar(emoji, color)
}
