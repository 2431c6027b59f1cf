package com.welmeto.tongzhougongji.data.course

import java.io.IOException

/**
 * A course file that cannot be read or decoded; the message is shown to the user as is.
 */
class CourseFileReadException(message: String) : IOException(message)
