/*
 * Converts course lists to and from JSON with Gson, applying the shared validity check in both
 * directions.
 */
package com.welmeto.tongzhougongji.data.course

import com.google.gson.Gson
import com.google.gson.JsonParser

object CourseJsonCodec {
    private val gson = Gson()

    fun encode(courses: List<Course>): String {
        // Throws IllegalArgumentException before serializing if any course is invalid.
        requireValidCourses(courses)
        return gson.toJson(courses)
    }

    fun decode(json: String): List<Course>? {
        // A parse failure, a non-array root, a non-object element, a bad field or an invalid
        // course all make decode return null.
        return runCatching {
            val element = JsonParser.parseString(json)
            require(element.isJsonArray)
            val courses = element.asJsonArray.map { jsonElement ->
                require(jsonElement.isJsonObject)
                jsonElement.asJsonObject.toCourse()
            }
            requireValidCourses(courses)
            courses
        }.getOrNull()
    }
}
