/*
 * Adapts an AppViewModel into a String-to-Unit function whose every call goes straight to
 * setDisplayName.
 */
package com.wellaro.touch

/**
 * Bound reference to AppViewModel.setDisplayName.
 */
internal class SetDisplayNameRef(private val receiver: AppViewModel) : Function1<String, Unit> {
    override fun invoke(name: String) = receiver.setDisplayName(name)
}
