/*
 * Maps one Gson JsonObject onto a Course with strict type checks for each field. Every failure is
 * thrown as IllegalArgumentException through require, and CourseJsonCodec.decode turns these into
 * null.
 */
package com.welmeto.tongzhougongji.data.course

import com.google.gson.JsonObject

/**
 * videoUrl and synced are the only optional fields; a missing synced defaults to false.
 */
internal fun JsonObject.toCourse(): Course {
    return Course(
        id = requiredString("id"),
        name = requiredString("name"),
        category = requiredString("category"),
        teacher = requiredString("teacher"),
        level = requiredString("level"),
        desc = requiredString("desc"),
        focus = requiredStringList("focus"),
        progress = requiredInteger("progress"),
        videoUrl = optionalString("videoUrl"),
        synced = optionalBoolean("synced") ?: false,
    )
}

private fun JsonObject.requiredString(name: String): String {
    val element = get(name)
    // Numbers and booleans are rejected even though asString would convert them.
    require(element != null && element.isJsonPrimitive && element.asJsonPrimitive.isString)
    return element.asString
}

private fun JsonObject.requiredStringList(name: String): List<String> {
    val element = get(name)
    require(element != null && element.isJsonArray)
    return element.asJsonArray.map { focus ->
        require(focus.isJsonPrimitive && focus.asJsonPrimitive.isString)
        focus.asString
    }
}

private fun JsonObject.requiredInteger(name: String): Int {
    val element = get(name)
    require(element != null && element.isJsonPrimitive && element.asJsonPrimitive.isNumber)
    val raw = element.asString
    // The raw text must be a plain integer, so 5 passes and 5.0 fails. A value outside Int range,
    // such as 3000000000, passes the regex but fails toIntOrNull.
    require(raw.matches(Regex("-?\\d+"))) { "$name must be an integer." }
    return requireNotNull(raw.toIntOrNull()) { "$name must be an integer." }
}

private fun JsonObject.optionalString(name: String): String? {
    val element = get(name) ?: return null
    // An explicit JSON null is treated like an absent field.
    if (element.isJsonNull) return null
    require(element.isJsonPrimitive && element.asJsonPrimitive.isString)
    return element.asString
}

private fun JsonObject.optionalBoolean(name: String): Boolean? {
    val element = get(name) ?: return null
    // Unlike optionalString, an explicit null fails here because JsonNull is not a primitive.
    require(element.isJsonPrimitive && element.asJsonPrimitive.isBoolean)
    return element.asBoolean
}
