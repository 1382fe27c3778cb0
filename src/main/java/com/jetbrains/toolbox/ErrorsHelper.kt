/*
 * Turns failures into thrown ResultExceptions, using message fragments from a ten-entry string
 * table built once at load time. wrapError runs a block and rethrows any Throwable as a
 * ResultException whose message joins the given prefix, a table entry and the original message.
 * The errorResult overloads build that exception, attach one or more Throwables, and throw it. A
 * private decoder rebuilds the table from two literal strings.
 */
package com.jetbrains.toolbox

import kotlin.DeprecationLevel

@PublishedApi
internal val errorsHelperStrings = buildErrorsHelperStrings()

/**
 * Because errorResult returns Nothing, the catch branch needs no value of type T; every Throwable,
 * Errors included, is converted.
 */
inline fun <T> wrapError(errorMessagePrefix: String, action: () -> T): T {
	try {
		return action()
	} catch (e: Throwable) {
		errorResult("$errorMessagePrefix${errorsHelperStrings[8]}${e.message}", e)
	}
}

/**
 * The Throwable goes to ResultException's constructor as its second argument.
 */
fun errorResult(message: String, suppressed: Throwable): Nothing {
	throw ResultException(message, suppressed)
}

/**
 * Each list element is attached with addSuppressed; an empty list throws the exception with none
 * attached.
 */
fun errorResult(message: String, suppressed: List<Throwable> = emptyList()): Nothing {
	val resultException = ResultException(message)
	suppressed.forEach {
		resultException.addSuppressed(it)
	}
	throw resultException
}

@Deprecated(message = "Please update the user code to avoid this function call",
	level = DeprecationLevel.WARNING)
/**
 * Chooses the message by list size: an empty list uses table entry 2, a single element uses its
 * own message, and several elements join their non-null messages with entry 3 and attach all of
 * them.
 */
fun errorResult(suppressed: List<Throwable>): Nothing {
	if (suppressed.isEmpty())
		errorResult(errorsHelperStrings[2])
	if (suppressed.size == 1) {
		val throwable = suppressed.first()
		// The elvis operator binds looser than +, so the table entry and class name are used
		// together only when the message is null.
		errorResult(throwable.message ?: errorsHelperStrings[9] + throwable.javaClass.name, throwable)
	}
	// Null messages are left out of the joined text, but their Throwables are still attached.
	errorResult(suppressed.mapNotNull { it.message }.joinToString(errorsHelperStrings[3]), suppressed)
}

// Decodes the string table from its encrypted form
private fun buildErrorsHelperStrings(): Array<String> {
    // Ten slots; the chunks from both literals together must not exceed that.
    val strings = Array(10) {
        ""
    }
    var startIndex: Int
    var partIndex = 0
    var currentString = "1:N\u00150W\u00052)U\u0016'\u0014\u00194\u0007\u001c'A\u0012%(\u0007\u000e0A\u0018w<N\u000f0]"
    var currentLength = currentString.length
    var separator = '\u0006'
    var maskIndex = -1
    // Same chunk walk as the other table: each chunk's length is the code of the character before
    // it. Chunks of the first literal use start value 60 and those of the second use 62, and the
    // function returns when the second literal runs out.
    while (true) {
        startIndex = 60
        maskIndex++
        var part = currentString.substring(maskIndex, maskIndex + separator.code)
        var secondString = false
        xor@ while (true) {
            val xorString = decodeString(startIndex, part.withXor(0x41))
            strings[partIndex++] = xorString
            maskIndex += separator.code
            if (secondString) {
                if (maskIndex < currentLength) {
                    separator = currentString[maskIndex]
                } else {
                    return strings
                }
            } else {
                if (maskIndex < currentLength) {
                    separator = currentString[maskIndex]
                    break@xor
                }
                currentString = "ny\u0006 7P\u00082U\u0006 7P\u00082U\u0006 7P\u00082U\u0006 7P\u00082U\u0002oy\u000e\u0010+W\u0014%\u0011\u00103yQ\u0002'T_"
                currentLength = currentString.length
                separator = '\u0002'
                maskIndex = -1
            }
            startIndex = 62
            maskIndex++
            part = currentString.substring(maskIndex, maskIndex + separator.code)
            secondString = true
        }
    }
}

/**
 * Changes the character only when the part has exactly one.
 */
private fun String.withXor(mask: Int): CharArray {
	val thisChars = toCharArray()
    if (thisChars.size < 2) {
        thisChars[0] = (thisChars[0].code xor mask).toChar()
    }
	return thisChars
}

/**
 * Each character is xored with startIndex xor a key chosen by index modulo 7, so index 8 uses the
 * same key as index 1; the result is interned.
 */
private fun decodeString(startIndex: Int, encodedString: CharArray): String {
    var partIndex = startIndex
    var partLength = encodedString.size
    var partCharIndex = 0
    while (partCharIndex < partLength) {
        val partChar = encodedString[partCharIndex]
        val partRemainder = partCharIndex % 7
        val z = when {
            partRemainder == 0 -> 'k'
            partRemainder == 1 -> 'g'
            partRemainder == 2 -> '\u001B'
            partRemainder == 3 -> 'E'
            partRemainder == 4 -> 'i'
            partRemainder == 5 -> '\u000F'
            else -> 'A'
        }
        encodedString[partCharIndex] = (partChar.code xor (partIndex xor z.code)).toChar()
        partCharIndex++
    }
    return String(encodedString).intern()
}
