/*
 * Holds the shared JSON format and helpers that read loosely typed JSON trees, giving defaults or
 * null instead of throwing, and that put string, boolean and object values into mutable maps.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import java.time.Instant
import java.time.format.DateTimeFormatter

/** The shared JSON format: lenient towards unknown keys, since it reads whole feed entries and other programs' files. */
val jsonx: Json = Json {
    ignoreUnknownKeys = true
    // A null or unknown enum value for a non-nullable field with a default decodes to that default
    // instead of failing.
    coerceInputValues = true
    // Fields still at their default values are written too, so encoded objects list every field.
    encodeDefaults = true
}

fun Map<String, JsonElement>.json(): JsonObject = JsonObject(this)

/**
 * JsonNull is also a JsonPrimitive, so it is filtered out here; objects, arrays and null give
 * null.
 */
private fun JsonElement?.primitiveContent(): String? =
    (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

fun JsonElement?.asString(default: String = ""): String = primitiveContent() ?: default

fun JsonElement?.asText(): String? = primitiveContent()

fun JsonElement?.asText(default: String): String = primitiveContent() ?: default

/**
 * Only true or false literals convert; anything else, or a non-primitive, gives the default.
 */
fun JsonElement?.toBool(default: Boolean = false): Boolean = (this as? JsonPrimitive)?.booleanOrNull ?: default

/**
 * intOrNull is null for text, fractions or values outside Int, which then fall back to the
 * default.
 */
fun JsonElement?.toInt(default: Int): Int = (this as? JsonPrimitive)?.intOrNull ?: default

fun JsonElement?.toObject(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())

/**
 * A non-object and a missing key both give null.
 */
operator fun JsonElement.get(key: String): JsonElement? = (this as? JsonObject)?.get(key)

fun MutableMap<String, JsonElement>.put(key: String, value: String): JsonElement? = put(key, JsonPrimitive(value))

fun MutableMap<String, JsonElement>.put(key: String, value: Boolean): JsonElement? = put(key, JsonPrimitive(value))

fun MutableMap<String, JsonElement>.put(key: String, value: Map<String, JsonElement>): JsonElement? = put(key, JsonObject(value))

fun String.toJsonNode(): JsonElement = JsonPrimitive(this)

/**
 * Prints the instant in UTC with a trailing Z.
 */
fun toISOString(instant: Instant): String = DateTimeFormatter.ISO_INSTANT.format(instant)
