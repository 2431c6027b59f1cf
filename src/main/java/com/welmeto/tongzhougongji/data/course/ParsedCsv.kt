/*
 * Holds a parsed CSV table as its header names plus its rows.
 */
package com.welmeto.tongzhougongji.data.course

data class ParsedCsv(
    val headers: List<String>,
    val rows: List<CsvRow>,
)
