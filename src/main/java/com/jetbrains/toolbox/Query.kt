/*
 * Checks a JSON query against a fixed map of properties and collects failure messages. The
 * companion object builds a table of strings once, and evaluate uses its entries as operator
 * names, message keys and result strings. For each query key, evaluate looks up the property. It
 * then applies either each operator from a nested object or a single comparison against a plain
 * value. The private compareTo extension picks integer, version or text ordering from the operand
 * types.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class Query(private val properties: Map<String, Any> = mapOf()) {


    /**
     * Two entries compare text forms for equality or inequality; the other four use the compareTo
     * extension below, so their ordering depends on the operand types.
     */
    private val operators: Map<String, (Any, Any) -> Boolean> = mapOf(
        decodedStrings[4] to {
                lhs, rhs -> lhs.toString() == rhs.toString()
               },
        decodedStrings[1] to {
                lhs, rhs -> lhs.toString() != rhs.toString()
               },
        decodedStrings[5] to {
                lhs, rhs -> (lhs compareTo rhs) > 0
               },
        decodedStrings[11] to {
                lhs, rhs -> (lhs compareTo rhs) >= 0
               },
        decodedStrings[12] to {
                lhs, rhs -> (lhs compareTo rhs) < 0
               },
        decodedStrings[6] to {
                lhs, rhs -> (lhs compareTo rhs) <= 0
               }
    )


    fun evaluate(query: JsonObject): List<String> {
        // Whether this is null decides two things below: one operator is skipped only when it is
        // not null, and a failed check ends the operator loop and falls through only when it is
        // null.
        val xmlUtil = ApplicationHandler.XmlUtilExa()

        val messages = mutableListOf<String>()
        for (property in query.keys) {
            if (property in properties.keys) {
                if (query[property] is JsonObject) {
                    val req = query[property] as JsonObject
                    // A failed check without handlers goes on to the plain comparison below
                    var fallThrough = false
                    for (operator in req.keys) {
                        if (operator == decodedStrings[2] && xmlUtil != null) {
                            continue
                        }
                        if (operator !in operators) {
                            // An operator name not in the table aborts the whole evaluation,
                            // discarding any messages gathered so far.
                            return listOf(decodedStrings[7])
                        }
                        val lhs = properties.getValue(property)
                        // A missing or JSON null operand becomes the empty string; jsonPrimitive
                        // throws if the operand is an object or array.
                        val rhs = req[operator]?.jsonPrimitive?.contentOrNull ?: ""
                        if (!operators.getValue(operator)(lhs, rhs )) {
                            val defaultMessage = req[decodedStrings[0]]?.jsonPrimitive?.contentOrNull ?: ""
                            // The message template comes from its own key in the same object, with
                            // the placeholder string replaced by the property's actual value.
                            messages.add( defaultMessage.replace(decodedStrings[8], "$lhs"))
                            if (xmlUtil == null) {
                                fallThrough = true
                                break
                            }
                        }
                    }
                    if (!fallThrough) {
                        continue
                    }
                }
                // After a fall-through the query value is an object, so the safe cast yields null
                // and the right side is the empty string.
                val rhs = (query[property] as? JsonPrimitive)?.contentOrNull ?: ""
                val lhs = properties[property] ?: ""
                if (!operators.getValue(decodedStrings[10])(lhs, rhs)) {
                    return listOf(decodedStrings[7])
                }
            } else {
                // Any query key unknown to this instance ends evaluation at once with a single
                // result string.
                return listOf(decodedStrings[3])
            }
        }
        return messages
    }

    /**
     * The right side from evaluate is always text, so the left value's type usually picks the
     * mode. Example: property 3 against "10" compares 3 with 10 and is less, while text order
     * would put "3" after "10".
     */
    private infix fun Any.compareTo(other: Any): Int {
        when {
            this is Int || other is Int -> return this.toInt().compareTo(other.toInt())
            this is Version || other is Version -> return this.toVersion().compareTo(other.toVersion())
            else -> return this.toString().compareTo(other.toString())
        }
    }

    private fun Any.toInt(): Int {
        // Non-numeric text makes String.toInt throw NumberFormatException; any type other than
        // number or text counts as 0.
        return when (this) {
            is Number -> this.toInt()
            is String -> this.toInt(10)
            else -> 0
        }
    }

    private fun Any.toVersion(): Version {
        // Types other than Version or text map to Version.ZERO.
        return when (this) {
            is Version -> this
            is String -> Version(this)
            else -> Version.ZERO
        }
    }

    companion object {
        /**
         * Filled once when the companion initialises; evaluate reads entries by fixed index.
         */
        private val decodedStrings: Array<String> = decodeStrings()


        private fun decodeStrings(): Array<String> {

            var input = "LmF\u001fA@\u000dO\u007f\\\u0012CA\u0002Di\u000dLmF\u001fA@\u000dO\u007f\\\u0012CA\u0013\u007fbD\u001dKS.\u000a~J\u0002QM2OaJ\u001dP\u0002O}\u0002Mx\u0002Fi\u0013xi^\u0006MV%GiA\u0007\u0004J/^,B\u0016P\u0007\u000fzN\u001fQAe\u0006_bZ\u0000A@\u0002O}\u0002Mi\u0002Fx"
            var firstIdx = 58
            val lengths = intArrayOf(13, 5)
            val decodedStrings = Array<String>(15, { "" })
            var offset = "LmF\u001fA@\u000dO\u007f\\\u0012CA\u0002Di\u000dLmF\u001fA@\u000dO\u007f\\\u0012CA\u0013\u007fbD\u001dKS.\u000a~J\u0002QM2OaJ\u001dP\u0002O}\u0002Mx\u0002Fi\u0013xi^\u0006MV%GiA\u0007\u0004J/^,B\u0016P\u0007\u000fzN\u001fQAe\u0006_bZ\u0000A@\u0002O}\u0002Mi\u0002Fx".length
            var stringIndex = 0
            var lengthIndex = 0
            var lastIdx = -1
            var currentSize = lengths[lengthIndex]
            // Each pass turns one chunk of input into the next array slot. The first chunk's
            // length comes from lengths, and lastIdx steps over the length character before each
            // substring. At the end of the input, the second input, key and length take over once,
            // and the loop then stops.
            do {
                lastIdx++
                decodedStrings[stringIndex++] = decodeString(firstIdx, prepareChars(input.substring(lastIdx, lastIdx + currentSize)))
                lastIdx += currentSize
                if (lastIdx >= offset) {
                    if (lengthIndex++ < lengths.size-1) {
                        input = "AdV\u0019Y\u0009AdV\u0019Y\u001c,]{"
                        firstIdx = 34
                        currentSize = lengths[lengthIndex]
                        offset = input.length
                        lastIdx = -1
                    } else {
                        break
                    }
                } else {
                    // each further chunk is prefixed with its length
                    currentSize = input[lastIdx].code
                }
            } while (true)

            return decodedStrings
        }

        private fun prepareChars(key: String): CharArray {
            val chars= key.toCharArray()
            // A one-character chunk gets an extra XOR with 0x7a before the shared step.
            if (chars.size < 2) chars[0] = (0x7a xor chars[0].code).toChar()
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (idx in chars.indices) {
                // The position constant repeats every seven characters and is combined with the
                // caller's key by XOR, so applying the same step twice restores the input.
                val actualKey = when (idx % 7) {
                    0 -> 16
                    1 -> 54
                    2 -> 21
                    3 -> 73
                    4 -> 30
                    5 -> 30
                    else -> 122
                }

                chars[idx] = (chars[idx].code xor (key xor actualKey)).toChar()
            }
            // Interning returns the pooled instance for equal text.
            return String(chars).intern()
        }
    }
}
