package com.wellaro.touch

/**
 * Callable object that hands the three registration fields to vm.register in order.
 */
internal class RegisterAction(private val vm: AppViewModel) : (String, String, String) -> Unit {
    override fun invoke(username: String, email: String, password: String) = vm.register(username, email, password)
}
