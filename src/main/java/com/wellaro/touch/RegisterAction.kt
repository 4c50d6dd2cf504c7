package com.wellaro.touch

/**
 * Callable object that hands the three registration fields to vm.register (email, password, name).
 */
internal class RegisterAction(private val vm: AppViewModel) : (String, String, String) -> Unit {
    override fun invoke(displayName: String, email: String, password: String) = vm.register(email, password, displayName)
}
