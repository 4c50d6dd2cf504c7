package com.wellaro.touch.net

import android.content.ContentResolver
import android.net.Uri
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/** Streams a content Uri as a request body, so the file is never held in memory whole. */
class UriRequestBody(
    private val cr: ContentResolver,
    private val uri: Uri,
    private val mime: String?,
    private val size: Long?,
) : RequestBody() {
    override fun contentType(): MediaType? = mime?.toMediaTypeOrNull()

    override fun contentLength(): Long = size ?: -1

    override fun writeTo(sink: BufferedSink) {
        val input = cr.openInputStream(uri) ?: error("Dosya açılamadı")
        input.source().use { sink.writeAll(it) }
    }
}
