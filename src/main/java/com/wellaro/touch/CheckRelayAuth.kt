package com.wellaro.touch

/**
 * Relay reported expired authentication: end the signed-in session.
 */
internal suspend fun checkRelayAuth(activity: MainActivity, vm: AppViewModel) {
    val expired = activity.relayAuthExpired
    // Any positive count expires the session; zero or negative leaves it.
    if (expired > 0) vm.sessionExpired()
}
