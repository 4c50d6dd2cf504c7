/*
 * A content-type function that returns null for any item it is given.
 */
package com.wellaro.touch.ui

object ChatThreadNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
