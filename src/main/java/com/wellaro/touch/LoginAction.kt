/*
 * Callable object that passes email and password, in that order, to vm.login.
 */
package com.wellaro.touch

internal class LoginAction(private val vm: AppViewModel) : (String, String) -> Unit {
    override fun invoke(email: String, password: String) = vm.login(email, password)
}
