/*
 * Callable object that forwards each no-argument call to vm.clearMessages.
 */
package com.wellaro.touch

internal class ClearMessagesAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.clearMessages()
}
