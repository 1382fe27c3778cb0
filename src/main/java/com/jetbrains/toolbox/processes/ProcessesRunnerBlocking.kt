/*
 * Fills an array-backed ByteBuffer from a process stream, in the write-mode convention
 * ProcessOutputDecoder expects: bytes land after position, and position advances.
 * readAvailableByteBuffer reads only while available() reports bytes, so it avoids waiting for
 * output. readToEnd keeps calling the blocking read until end of stream or a full buffer. Both
 * return NEW_DATA_ARRIVED if at least one byte was added.
 */
package com.jetbrains.toolbox.processes

import java.io.InputStream
import java.nio.ByteBuffer

internal const val BYTES_BUFFER_SIZE = 32 * 1024

internal const val CHAR_BUFFER_SIZE = 16 * 1024

fun InputStream.readAvailableByteBuffer(buff: ByteBuffer): ReadResult {
    var totalBytesRead = 0

    do {
        // Writes straight into the backing array at arrayOffset plus position, so buff must have
        // an accessible array or array() throws.
        val bytesRead = if (available() <= 0) 0 else read(buff.array(), buff.arrayOffset() + buff.position(), buff.remaining())
        if (bytesRead > 0) {
            totalBytesRead += bytesRead
            buff.position(buff.position() + bytesRead)
            Thread.yield()
        }
    } while (bytesRead > 0 && buff.hasRemaining())

    return if (totalBytesRead > 0) {
        ReadResult.NEW_DATA_ARRIVED
    } else {
        ReadResult.NOT_AVAILABLE
    }
}

fun InputStream.readToEnd(buff: ByteBuffer): ReadResult {
    var totalBytesRead = 0

    do {
        // read returns -1 at end of stream, which ends the loop, and it only returns 0 when the
        // buffer is already full.
        val bytesRead = read(buff.array(), buff.arrayOffset() + buff.position(), buff.remaining())
        if (bytesRead > 0) {
            totalBytesRead += bytesRead
            buff.position(buff.position() + bytesRead)
            Thread.yield()
        }
    } while (bytesRead > 0 && buff.hasRemaining())

    return if (totalBytesRead > 0) {
        ReadResult.NEW_DATA_ARRIVED
    } else {
        ReadResult.NOT_AVAILABLE
    }
}
