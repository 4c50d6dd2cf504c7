/*
 * Holds either a successful value or an error message.
 */
package com.wellaro.touch.net

sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>
    data class Err(val message: String) : ApiResult<Nothing>
}
