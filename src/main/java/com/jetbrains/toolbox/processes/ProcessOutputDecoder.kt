/*
 * Turns raw process output bytes into text and hands it to a callback, in whole lines where
 * possible. Callers fill a byte buffer and call decode repeatedly, then call end once when the
 * stream closes. Bytes and chars are kept between calls, so partial multi-byte sequences and
 * unfinished lines carry over. Both buffers stay in write mode between calls: each flipped helper
 * flips them for reading and compacts them afterwards, leaving unread data at the front.
 */
package com.jetbrains.toolbox.processes

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction

internal class ProcessOutputDecoder(
    charset: Charset,
    private val outputBuff: CharBuffer,
    private val callback: (String) -> Unit,
) {
    /**
     * Malformed or unmappable bytes become U+FFFD instead of throwing, so bad output never stops
     * decoding.
     */
    private val decoder: CharsetDecoder = charset.newDecoder().also {
        it.onMalformedInput(CodingErrorAction.REPLACE)
        it.onUnmappableCharacter(CodingErrorAction.REPLACE)
        it.replaceWith("\uFFFD")
    }

    fun decode(buff: ByteBuffer) {
        buff.flipped {
            // Passing false lets an incomplete trailing byte sequence stay in buff until the next
            // call supplies the rest.
            decoder.decode(buff, outputBuff, false)
        }

        // pass on everything up to the last line break, the rest waits for more input
        outputBuff.flipped {
            val lastNewLineIndex = outputBuff.lastIndexOfAny(charArrayOf('\r', '\n'))
            // Everything up to and including the last CR or LF is sent; for "ab\ncd" the index is
            // 2, so "ab\n" goes out and "cd" is kept.
            if (lastNewLineIndex > 0) {
                callback(outputBuff.subSequence(0, lastNewLineIndex + 1).toString())
                outputBuff.position(lastNewLineIndex + 1)
            }
        }

        // Because the buffers are compacted, remaining is free space; with 16384 chars, more than
        // 5462 pending (remaining below 10922) triggers a flush even without a line break.
        if (buff.remaining() < buff.capacity() * 2 / 3) {
            force()
        }
        if (outputBuff.remaining() < outputBuff.capacity() * 2 / 3) {
            force()
        }
    }

    /**
     * Sends all pending text regardless of line breaks, skipping the callback when nothing is
     * pending.
     */
    fun force() {
        outputBuff.flipped {
            val s = outputBuff.toString()
            if (s.length > 0) {
                callback(s)
            }
        }
        // everything was passed on, drop it from the buffer
        outputBuff.clear()
    }

    fun end(buff: ByteBuffer) {
        buff.flipped {
            // Passing true tells the decoder no bytes follow, so a leftover partial sequence is
            // replaced; flush then writes any state held inside the decoder before the final
            // force.
            decoder.decode(buff, outputBuff, true)
        }

        decoder.flush(outputBuff)

        force()
    }

    /**
     * Flip for reading, run the action, then compact back to write mode even if the action throws.
     */
    private inline fun <R> ByteBuffer.flipped(action: ByteBuffer.() -> R): R {
        flip()
        try {
            return this.action()
        } finally {
            compact()
        }
    }

    private inline fun <R> CharBuffer.flipped(action: CharBuffer.() -> R): R {
        flip()
        try {
            return this.action()
        } finally {
            compact()
        }
    }
}
