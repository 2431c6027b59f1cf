/*
 * Unit checks for the import pipeline pieces: the CSV parser, the header and row validator, the
 * processor that turns a picked file and its text into an error or preview state, and strict UTF-8
 * decoding. The processor cases expect the parser's and validator's own messages.
 */
package com.welmeto.tongzhougongji.courseimport

import com.welmeto.tongzhougongji.data.course.Course
import com.welmeto.tongzhougongji.data.course.CourseCsvParser
import com.welmeto.tongzhougongji.data.course.CourseFileReadException
import com.welmeto.tongzhougongji.data.course.CourseImportValidator
import com.welmeto.tongzhougongji.data.course.CourseValidationError
import com.welmeto.tongzhougongji.data.course.CsvParseException
import com.welmeto.tongzhougongji.data.course.CsvRow
import com.welmeto.tongzhougongji.data.course.ParsedCsv
import com.welmeto.tongzhougongji.data.course.decodeCourseFileUtf8
import com.welmeto.tongzhougongji.ui.courseimport.CourseImportProcessor
import com.welmeto.tongzhougongji.ui.courseimport.CourseImportUiState
import com.welmeto.tongzhougongji.ui.courseimport.SelectedCourseFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CourseImportRulesTest {
    private val parser = CourseCsvParser()
    private val header = "name,category,teacher,level,desc,focus"

    @Test
    fun parserKeepsQuotedCommasQuotesAndLineBreaksAndEachRowsNumber() {
        // Trace: the header is a,b. Record 2 keeps a quoted comma, a doubled quote becomes one,
        // and a quoted CRLF stays. The blank record 3 is dropped but counted, so 3,"" is row 4.
        // The trailing comma gives an empty last field.
        val csv = "a,b\r\n\"x, y\",\"say \"\"hi\"\"\r\nagain\"\n\n3,\"\"\r\nlast,"
        assertEquals(
            ParsedCsv(
                listOf("a", "b"),
                listOf(
                    CsvRow(2, listOf("x, y", "say \"hi\"\r\nagain")),
                    CsvRow(4, listOf("3", "")),
                    CsvRow(5, listOf("last", "")),
                ),
            ),
            parser.parse(csv),
        )
        assertEquals(ParsedCsv(emptyList(), emptyList()), parser.parse(""))
        assertEquals(ParsedCsv(listOf("a"), emptyList()), parser.parse("a\n"))
    }

    @Test
    fun malformedCsvNamesItsRow() {
        // An unclosed quote reports the row where the quoted field began, even though the input
        // ends later.
        for ((csv, message) in listOf(
            "a,b\n1,2\n\"open,3\n" to "CSV 格式无法识别：第 3 行引号未闭合",
            "a,b\n\"x\"y,2" to "CSV 格式无法识别：第 2 行引号后存在多余字符",
        )) {
            val error = assertThrows(CsvParseException::class.java) { parser.parse(csv) }
            assertEquals(message, error.message)
            assertEquals(message.substringAfter("第 ").substringBefore(" 行").toInt(), error.row)
        }
    }

    @Test
    fun validatorHeaderAndRowRules() {
        // The lambda supplies the id part, giving ids of the form import-b-<row>.
        val validator = CourseImportValidator { "b" }
        // A duplicate column and a missing focus column are both reported on row 1. With a bad
        // header no row is accepted, though the data row still counts in total.
        val badHeader = validator.validate(parser.parse("name,category,teacher,level,desc,name\n1,2,3,4,5,6"))
        assertEquals(
            listOf(CourseValidationError(1, "表头字段重复：name"), CourseValidationError(1, "缺少 focus 字段")),
            badHeader.errors,
        )
        assertEquals(1 to 0, badHeader.total to badHeader.validCourses.size)
        assertEquals(CourseValidationError(1, "缺少 CSV 表头"), validator.validate(parser.parse(",\n")).errors.first())

        // Header names and values are trimmed, and an extra column is allowed; focus is split on
        // |, with each part trimmed and empty parts dropped.
        val result = validator.validate(
            parser.parse(
                " name ,category,teacher,level,desc,focus,note\n" +
                    " 演讲 ,speech, 张老师 ,,, 开头 | |结尾 ,x\n" +
                    "only,two\n" +
                    ",art,,,,,x\n",
            ),
        )
        assertEquals(
            listOf(Course("import-b-2", "演讲", "speech", "张老师", "", "", listOf("开头", "结尾"), 0)),
            result.validCourses,
        )
        // Row 3 fails on field count alone, 7 being the header width; row 4 lists every failing
        // field in column order.
        assertEquals(
            listOf(
                CourseValidationError(3, "字段数量应为 7，实际为 2"),
                CourseValidationError(4, "课程名称不能为空"),
                CourseValidationError(4, "未知课程分类 art"),
                CourseValidationError(4, "授课教师不能为空"),
            ),
            result.errors,
        )
        assertEquals(3, result.total)
    }

    @Test
    fun processorDecisions() {
        val processor = CourseImportProcessor(validator = CourseImportValidator { "b" })
        // An upper-case .CSV name with no MIME type counts as CSV.
        val csvFile = SelectedCourseFile("课程.CSV", 10, null)
        val good = "$header\n朗读,broadcast,李老师,进阶,简介,停顿\n,speech,张老师,,,"
        assertEquals(
            CourseImportUiState.Error("请选择 CSV 格式的课程文件"),
            processor.process(SelectedCourseFile("a.pdf", 10, "application/pdf"), good),
        )
        assertEquals(
            CourseImportUiState.Error("CSV 格式无法识别：第 2 行引号未闭合"),
            processor.process(csvFile, "$header\n\"x"),
        )
        // Several header errors are joined with a full-width semicolon into one message.
        assertEquals(
            CourseImportUiState.Error("缺少 desc 字段；缺少 focus 字段"),
            processor.process(csvFile, "name,category,teacher,level\n"),
        )
        // With no name, size or type at all, the file is still previewed; row 2 is the first data
        // row, hence import-b-2.
        val preview = processor.process(SelectedCourseFile(null, null, null), good) as CourseImportUiState.Preview
        assertEquals(listOf("import-b-2"), preview.validCourses.map { it.id })
        assertEquals(listOf(CourseValidationError(3, "课程名称不能为空")), preview.errors)
        assertEquals(2, preview.total)
        // A plain-text file is accepted whatever its name.
        assertEquals(preview.copy(file = SelectedCourseFile("a", 1, "Text/Plain")), processor.process(SelectedCourseFile("a", 1, "Text/Plain"), good))
    }

    @Test
    fun courseFilesAreStrictUtf8WithoutBom() {
        // Leading UTF-8 byte order mark bytes are dropped from the decoded text.
        assertEquals("name,课程", decodeCourseFileUtf8(byteArrayOf(-17, -69, -65) + "name,课程".toByteArray()))
        val error = assertThrows(CourseFileReadException::class.java) {
            // The same text in GBK is not valid UTF-8 and is refused instead of being decoded
            // loosely.
            decodeCourseFileUtf8("name,课程".toByteArray(charset("GBK")))
        }
        assertEquals("课程文件不是 UTF-8 编码，请另存为 UTF-8 CSV 后重新选择", error.message)
    }
}
