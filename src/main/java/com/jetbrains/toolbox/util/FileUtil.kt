/*
 * Groups file and stream helpers in one object: recursive copy and delete, checked directory
 * creation, durable writes, 1024-based size formatting and parsing, directory size measurement,
 * and stream wrappers that count, discard, split or defer flushing. The unit postfixes, parse
 * suffixes and log or error text all come from the strings table, which decodeAll fills once when
 * the object is initialized. Every index into strings depends on the order of entries across both
 * decodeAll calls. formatFileSize and parseFileSize share the KB to TB constants, and
 * writeAndFlush calls mkdirs before writing and flush before closing.
 */
package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.copyFile
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.RoundingMode
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.tinylog.kotlin.Logger

object FileUtil {

    // strings are kept encoded and decoded when the object is initialized
    private val strings: Array<String> = ArrayList<String>(41).also {
        // Entries are appended in order, so everything from the first call comes before the second
        // call's entries; the numbers 2 and 48 are that call's first-entry length and key.
        decodeAll(it, "N\u001b\u0008\u001b7J=\u001fZM_\u0008\u001b7J=\u001fZM\\\u0008\u001b7J=\u001fZM]\u0008\u001b7J=\u001fZMZ\u0003N\u000d}\u0003\u00090]\u0008\u001b7J=\u001fZMY\u0008\u001b7J=\u001fZMV\u0008\u001b7J=\u001fZMW\u0009\u001b7J=\u001fZM_i\u001b-8Q \u0015JM\u0003<^=\u000fL\u0008N-W+ZX\u0002\u0002=Z<@\u001e\u0009\u001b7J=\u001fZM_k\u0002\u0009;\u0009\u001b7J=\u001fZM_m\u0009\u001b7J=\u001fZM_l\u0009\u001b7J=\u001fZM_o\u0003\u00030]\u0009\u001b7J=\u001fZM_a\u0009\u001b7J=\u001fZM_`\u0009\u001b7J=\u001fZM\\i\u0003N\u0012}\u0019-8Q \u0015JM\u000d+Z/\u000e[M\u001a1Zn\u001cQ\u0001\u000a<Mn\u000e(5J=\u0012\u001e\u000b\u000f0S+\u001e\u0004M", 2, 48)
        decodeAll(it, "mX5\u0009s_\"Uw2%4\u0004\u0009s_\"Uw2%4\u0007\u0002mS\u0009s_\"Uw2%4\u0009\u0009s_\"Uw2%4\u0008\u0009s_\"Uw2%5\u0001\u0009s_\"Uw2%5\u0000\u0003rX5#G\u00111O~3%oBwO|vqnTwQs/%iWwRz3%`^;Bw\$%\u0002rS\u0003&|\u0015\u0009s_\"Uw2%5\u0007\u0009s_\"Uw2%5\u0006\u0009s_\"Uw2%5\u0009\u0003&v\u0015\u0002kS", 3, 88)
    }.toTypedArray()

    val B_POSTFIX = strings[0]
    val KB_POSTFIX = strings[21]
    val MB_POSTFIX = strings[35]
    val GB_POSTFIX = strings[39]
    val TB_POSTFIX = strings[5]

    /**
     * Binary multiples, so each unit is 1024 times the one before; TB is 1024^4 and still fits in
     * a Long.
     */
    val KB = 1024L
    val MB = 1024L * KB
    val GB = 1024L * MB
    val TB = 1024L * GB

    /**
     * Returns silently when source and target are equal or the source is missing, so callers get
     * no signal that nothing was copied.
     */
    fun copy(from: File, to: File) {
        if (from == to) {
            return
        }

        if (!from.exists()) {
            return
        }

        // For a single file, calls mkdirs on the target path and then hands both files to
        // copyFile.
        if (from.isFile) {
            to.mkdirs()
            copyFile(from, to)
            return
        }

        // Recurses into each child under the same name inside to; listFiles returns null on an I/O
        // error, and then nothing is copied.
        from.listFiles()?.forEach {
            copy(it, File(to, it.name))
        }
    }

    /**
     * Only IOException is swallowed, so any other exception from close still reaches the caller.
     */
    fun close(c: Closeable?) {
        if (c == null) {
            return
        }
        try {
            c.close()
        } catch (ignored: IOException) {

        }

    }

    /**
     * The result of File.mkdirs is ignored and the outcome is judged by isDirectory afterwards, so
     * an existing directory passes. A regular file at the path gets one message (strings[33]), any
     * other failure another (strings[22]).
     */
    @Throws(IOException::class)
    fun mkdirs(path: File) {
        path.mkdirs()
        if (!path.isDirectory) {
            if (path.isFile) {
                throw IOException(strings[33] + path)
            } else {
                throw IOException(strings[22] + path)
            }
        }
    }

    /**
     * Deletes depth-first and returns false at the first child that cannot be removed, leaving the
     * remaining siblings untouched.
     */
    fun delete(file: File): Boolean {
        file.listFiles()?.forEach { child ->
            if (!delete(child)) {
                return false
            }
        }

        // The loop runs with counter 0 through 9, so there are 10 attempts with a 10 ms sleep
        // after each, about 100 ms at most.
        var counter = 0

        // retry a few times before giving up
        do {
            // A path that is already gone counts as success, so deleting a nonexistent file
            // returns true on the first attempt.
            if (file.delete() || !file.exists()) {
                return true
            }

            // An interrupt is swallowed here, which clears the thread's interrupt flag, and the
            // retries go on.
            try {
                Thread.sleep(10)
            } catch (ignored: InterruptedException) {

            }

            counter++
        } while (counter <= 9)

        return false
    }

    //value is rounded down
    @JvmOverloads
    fun formatFileSize(fileSize: Long, maxFractionDigits: Int = 2): String {
        val df = DecimalFormat()
        val symbols = DecimalFormatSymbols()
        symbols.decimalSeparator = '.'
        df.decimalFormatSymbols = symbols
        // FLOOR truncates the fraction: 1535 bytes is 1.499... KB and prints as 1.49, never 1.5.
        // Only the decimal separator is fixed, so grouping separators above 999 units follow the
        // default locale.
        df.roundingMode = RoundingMode.FLOOR
        df.maximumFractionDigits = maxFractionDigits

        // Picks the largest unit the size reaches; for example 1536 gives 1.5 with KB_POSTFIX, and
        // 1023 gives 1023 with B_POSTFIX and no division.
        return when {
            fileSize >= TB -> df.format(fileSize.toDouble() / TB) + TB_POSTFIX
            fileSize >= GB -> df.format(fileSize.toDouble() / GB) + GB_POSTFIX
            fileSize >= MB -> df.format(fileSize.toDouble() / MB) + MB_POSTFIX
            fileSize >= KB -> df.format(fileSize.toDouble() / KB) + KB_POSTFIX
            else -> fileSize.toString() + B_POSTFIX
        }
    }

    fun parseFileSize(fileSizeStr: String): Long {
        // All spaces are removed before the checks, so an input like "1 5 0 0" parses as 1500.
        val trimmed = fileSizeStr.replace(" ", "").trim { it <= ' ' }.lowercase(Locale.getDefault())

        // Two-character suffixes are tried first; the number left after stripping one is parsed
        // again by recursion and multiplied by the unit, and Long multiplication wraps on
        // overflow.
        if (trimmed.length >= 3) {
            if (trimmed.endsWith(strings[27])) {
                return parseFileSize(trimmed.substring(0, trimmed.length - 2)) * KB
            } else if (trimmed.endsWith(strings[40])) {
                return parseFileSize(trimmed.substring(0, trimmed.length - 2)) * MB
            } else if (trimmed.endsWith(strings[13])) {
                return parseFileSize(trimmed.substring(0, trimmed.length - 2)) * GB
            } else if (trimmed.endsWith(strings[34])) {
                return parseFileSize(trimmed.substring(0, trimmed.length - 2)) * TB
            }
        }

        // Three-character suffixes need at least one digit in front, hence length 4 or more.
        if (trimmed.length >= 4) {
            if (trimmed.endsWith(strings[24])) {
                return parseFileSize(trimmed.substring(0, trimmed.length - 3)) * KB
            } else if (trimmed.endsWith(strings[17])) {
                return parseFileSize(trimmed.substring(0, trimmed.length - 3)) * MB
            } else if (trimmed.endsWith(strings[6])) {
                return parseFileSize(trimmed.substring(0, trimmed.length - 3)) * GB
            } else if (trimmed.endsWith(strings[32])) {
                return parseFileSize(trimmed.substring(0, trimmed.length - 3)) * TB
            }
        }

        // With no suffix matched, the text must be a whole integer; a fraction such as "1.5" makes
        // toLong throw NumberFormatException.
        return trimmed.toLong()
    }

    /**
     * usableSpace is read first, so both the file case and the directory case report the free
     * space of the given path.
     */
    fun directorySize(repositoryPath: File): DirectoryInfo? {
        val freeSpace = repositoryPath.usableSpace
        // A plain file is reported as its own length with a count of 1.
        if (repositoryPath.isFile) {
            return DirectoryInfo(
                maxOf(0L, repositoryPath.length()),
                1,
                freeSpace
            )
        }

        // Neither file nor directory, for example a missing path, gives null.
        if (!repositoryPath.isDirectory) {
            return null
        }

        return try {
            val size = AtomicLong(0)
            val files = AtomicInteger(0)
            val hadErrors = AtomicBoolean()

            // Only visitFile adds to the totals, so directories themselves add no size or count;
            // symbolic links are not followed by default.
            Files.walkFileTree(
                repositoryPath.toPath(),
                object : SimpleFileVisitor<Path>() {
                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        size.addAndGet(attrs.size())
                        files.incrementAndGet()
                        return FileVisitResult.CONTINUE
                    }

                    // A single unreadable entry stops the walk and turns the whole result into
                    // null instead of a partial total.
                    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
                        hadErrors.set(true)
                        return FileVisitResult.TERMINATE
                    }
                }
            )

            return if (!hadErrors.get()) {
                DirectoryInfo(size.get(), files.get(), freeSpace)
            } else null
        } catch (ioEx: IOException) {
            // Errors that the walk rethrows, such as a directory that cannot be listed, are logged
            // and give null.
            Logger.warn(ioEx, strings[11] + ioEx.message)
            null
        }
    }

    @Throws(IOException::class)
    fun writeAndFlush(file: File, data: ByteArray) {
        val parentDir = file.parentFile
        if (parentDir != null) {
            mkdirs(parentDir)
        }

        // use closes the stream even when write or flush throws, and the data is forced to disk
        // before the close.
        file.outputStream().use {
            it.write(data)
            flush(it)
        }
    }

    @Suppress("TooGenericExceptionCaught")
    fun flushAndCatch(vararg streams: OutputStream?) {
        // Null entries are skipped, and a failure on one stream is logged at info level without
        // stopping the flushing of the rest.
        for (os in streams) {
            try {
                os?.flush()
            } catch (ex: Throwable) {
                Logger.info(ex, strings[23] + ex.message)
            }
        }
    }

    /**
     * force(true) pushes file content and metadata through the channel, and sync then asks the OS
     * to write out the descriptor.
     */
    @Throws(IOException::class)
    fun flush(fos: FileOutputStream) {
        fos.channel.force(true)
        fos.fd.sync()
    }

    /**
     * Receives the number of bytes each wrapper call moved, so callers can total them however they
     * like.
     */
    fun interface Counter {
        fun inc(count: Long)
    }

    private fun fromAtomicLong(counter: AtomicLong): Counter {
        return Counter { c -> counter.addAndGet(c) }
    }

    fun countingStream(stream: InputStream, counter: AtomicLong): InputStream {
        return countingStream(stream, fromAtomicLong(counter))
    }

    fun countingStream(stream: OutputStream, counter: AtomicLong): OutputStream {
        return countingStream(stream, fromAtomicLong(counter))
    }

    /**
     * Counts only bytes actually returned: end of stream (-1) and zero-length reads add nothing,
     * and bytes passed over by skip are not counted.
     */
    fun countingStream(stream: InputStream, counter: Counter): InputStream {
        return object : FilterInputStream(stream) {
            override fun read(): Int {
                val result = super.read()
                if (result >= 0) {
                    counter.inc(1)
                }
                return result
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                val result = super.read(b, off, len)
                // FilterInputStream.read(byte[]) goes through this override, so reads of whole
                // arrays are counted too.
                if (result > 0) {
                    counter.inc(result.toLong())
                }
                return result
            }
        }
    }

    /**
     * Counts after the delegate write returns, so a write that throws adds nothing; len is counted
     * as requested.
     */
    fun countingStream(stream: OutputStream, counter: Counter): OutputStream {
        return object : FilterOutputStream(stream) {
            override fun write(b: Int) {
                out.write(b)
                counter.inc(1)
            }

            override fun write(b: ByteArray, off: Int, len: Int) {
                out.write(b, off, len)
                counter.inc(len.toLong())
            }
        }
    }

    /**
     * Discards every byte; flush and close keep OutputStream's empty defaults.
     */
    fun nullOutputStream(): OutputStream {
        return object : OutputStream() {
            override fun write(b: Int) {
            }

            override fun write(b: ByteArray, off: Int, len: Int) {
            }
        }
    }

    // flush() is ignored; the wrapped stream is flushed only when closed
    fun noFlushAndFlushOnCloseOutputStream(os: OutputStream): OutputStream {
        // Single-byte writes fall through to FilterOutputStream, which passes them straight on to
        // out.
        return object : FilterOutputStream(os) {
            override fun write(b: ByteArray, off: Int, len: Int) {
                out.write(b, off, len)
            }

            override fun flush() {
            }

            /**
             * Because flush is a no-op, this is the only place the wrapped stream is flushed
             * before it is closed.
             */
            override fun close() {
                out.flush()
                out.close()
            }
        }
    }

    /**
     * Reports end of stream at once; bulk reads inherit InputStream's default and also return -1.
     */
    fun nullInputStream(): InputStream {
        return object : InputStream() {
            override fun read(): Int = -1
        }
    }

    /**
     * ByteArrayInputStream reads the given array without copying it, so later changes to buff show
     * up in what is read.
     */
    fun streamFromBytes(buff: ByteArray): InputStream {
        return ByteArrayInputStream(buff)
    }

    /**
     * Reads start at off and stop at off + len or at the array end, whichever comes first.
     */
    fun streamFromBytes(buff: ByteArray, off: Int, len: Int): InputStream {
        return ByteArrayInputStream(buff, off, len)
    }

    // splits writes into chunks of at most buffSize bytes
    fun limitMaxWriteSize(os: OutputStream, buffSize: Int): OutputStream {
        return object : FilterOutputStream(os) {
            override fun write(b: ByteArray, off: Int, len: Int) {
                var offset = off
                var remaining = len
                while (remaining > 0) {
                    // A buffSize of zero or less turns off splitting; with len 10 and buffSize 4
                    // the delegate gets writes of 4, 4 and 2, and len 0 writes nothing.
                    val chunk = if (buffSize > 0) minOf(remaining, buffSize) else remaining
                    out.write(b, offset, chunk)
                    offset += chunk
                    remaining -= chunk
                }
            }
        }
    }

    // each entry is preceded by a char holding its length, except the first, whose length is given
    private fun decodeAll(out: MutableList<String>, data: String, firstLength: Int, key: Int) {
        var length = firstLength
        var index = 0
        while (true) {
            out.add(decode(key, toChars(data.substring(index, index + length))))
            index += length
            if (index >= data.length) {
                return
            }
            // The length prefix is the character's code, so one entry can be up to 65535
            // characters long.
            length = data[index].code
            index++
        }
    }

    /**
     * Single-character entries get an extra XOR with 0x5d before the shared decode step.
     */
    private fun toChars(s: String) = s.toCharArray().also { if (it.size < 2) it[0] = (it[0].code xor 0x5d).toChar() }

    /**
     * Each character is XORed with the call's key combined with a constant picked by its position
     * modulo 7, so the pattern repeats every seven characters; results are interned.
     */
    private fun decode(key: Int, chars: CharArray) = chars.apply {
        for (index in indices) this[index] = (this[index].code xor (key xor when (index % 7) {
            0 -> 94
            1 -> 105
            2 -> 15
            3 -> 126
            4 -> 74
            5 -> 14
            else -> 93
        })).toChar()
    }.concatToString().intern()
}
