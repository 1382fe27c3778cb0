/*
 * Single entry point: a method name and JSON parameters go in, JSON text comes out.
 */
package com.jetbrains.toolbox.entry

/** What the native shell calls: the UI's requests, JSON in and out; a failure comes back as `{"error": "..."}`. */
interface AppNativeApi {
    fun request(method: String, params: String): String
}
