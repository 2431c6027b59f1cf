package com.welmeto.tongzhougongji.data.course

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * Decodes a course file as strict UTF-8 and drops a leading byte order mark. Bytes that are not
 * UTF-8 raise CourseFileReadException instead of being replaced.
 */
fun decodeCourseFileUtf8(bytes: ByteArray): String {
    val decoder = Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
    val text = try {
        decoder.decode(ByteBuffer.wrap(bytes)).toString()
    } catch (_: CharacterCodingException) {
        throw CourseFileReadException("课程文件不是 UTF-8 编码，请另存为 UTF-8 CSV 后重新选择")
    }
    return text.removePrefix("\uFEFF")
}
