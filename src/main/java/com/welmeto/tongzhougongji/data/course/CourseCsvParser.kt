package com.welmeto.tongzhougongji.data.course

/**
 * RFC 4180 style reader. The first record is the header (row 1); every later record keeps its own
 * position in the file as its row, even when blank records before it are skipped. Quoted fields
 * may hold commas, doubled quotes and line breaks; CRLF, LF and a lone CR end a record.
 */
class CourseCsvParser {
    fun parse(text: String): ParsedCsv {
        val records = mutableListOf<CsvRow>()
        val values = mutableListOf<String>()
        val field = StringBuilder()
        var row = 1
        var inQuotes = false
        var quoteClosed = false
        var i = 0

        fun endRecord() {
            values += field.toString()
            field.clear()
            quoteClosed = false
            // A record with nothing in it is a blank line; it still takes up its row number.
            if (row == 1 || values.size > 1 || values[0].isNotEmpty()) {
                records += CsvRow(row, values.toList())
            }
            values.clear()
            row++
        }

        while (i < text.length) {
            val c = text[i]
            if (inQuotes) {
                if (c == '"') {
                    if (i + 1 < text.length && text[i + 1] == '"') {
                        field.append('"')
                        i++
                    } else {
                        inQuotes = false
                        quoteClosed = true
                    }
                } else {
                    field.append(c)
                }
            } else when (c) {
                ',' -> {
                    values += field.toString()
                    field.clear()
                    quoteClosed = false
                }
                '\r', '\n' -> {
                    if (c == '\r' && i + 1 < text.length && text[i + 1] == '\n') i++
                    endRecord()
                }
                else -> {
                    if (quoteClosed) throw CsvParseException(row, "第 $row 行引号后存在多余字符")
                    if (c == '"' && field.isEmpty()) inQuotes = true else field.append(c)
                }
            }
            i++
        }
        if (inQuotes) throw CsvParseException(row, "第 $row 行引号未闭合")
        // Text without a final line break still ends its last record.
        if (field.isNotEmpty() || values.isNotEmpty() || quoteClosed) endRecord()

        return ParsedCsv(
            headers = records.firstOrNull()?.values.orEmpty(),
            rows = records.drop(1),
        )
    }
}
