/*
 * Parse failure carrying an optional row number, with a fixed prefix added to its message.
 */
package com.welmeto.tongzhougongji.data.course

class CsvParseException(
    val row: Int?,
    message: String,
) : IllegalArgumentException("CSV 格式无法识别：$message")
