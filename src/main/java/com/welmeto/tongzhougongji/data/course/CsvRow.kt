/*
 * One parsed CSV line with its row number and field values.
 */
package com.welmeto.tongzhougongji.data.course

data class CsvRow(
    val row: Int,
    val values: List<String>,
)
