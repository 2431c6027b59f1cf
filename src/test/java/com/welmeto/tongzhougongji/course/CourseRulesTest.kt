/*
 * Unit checks for the course data rules: category filtering, the fallback for the selected course,
 * mapping a server course to a local one, and the JSON codec's strict decoding. It also checks
 * that the offline list falls back to the built-in defaults. The last test runs a DataStore-backed
 * repository through save and reset against a throwaway file.
 */
package com.welmeto.tongzhougongji.course

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welmeto.tongzhougongji.data.course.Course
import com.welmeto.tongzhougongji.data.course.CourseJsonCodec
import com.welmeto.tongzhougongji.data.course.DataStoreCourseRepository
import com.welmeto.tongzhougongji.data.course.DefaultCourses
import com.welmeto.tongzhougongji.data.course.filterCourses
import com.welmeto.tongzhougongji.data.course.resolveSelectedCourse
import com.welmeto.tongzhougongji.data.course.resolveStoredCourses
import com.welmeto.tongzhougongji.data.remote.ApiCourse
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CourseRulesTest {
    private val speech = course("s", "speech")
    private val music = course("m", "music", progress = 100, videoUrl = "https://x/v.mp4", synced = true)

    @Test
    fun categoryFilterAndSelection() {
        val courses = listOf(speech, music)
        assertEquals(courses, filterCourses(courses, "all"))
        assertEquals(listOf(music), filterCourses(courses, "music"))
        assertEquals(emptyList<Course>(), filterCourses(courses, "dubbing"))
        assertEquals(music, resolveSelectedCourse(courses, "m"))
        // An id missing from the list, or a null one, falls back to the first course; only an
        // empty list yields null.
        assertEquals(speech, resolveSelectedCourse(courses, "gone"))
        assertEquals(speech, resolveSelectedCourse(courses, null))
        assertNull(resolveSelectedCourse(emptyList(), "m"))
    }

    @Test
    fun serverCourseIsRoundedClampedSyncedAndGetsAnAbsoluteVideoUrl() {
        fun api(progress: Double, video: String?) =
            ApiCourse("c", "n", "speech", "t", "l", "d", listOf("f"), video, progress).toCourse("https://app.example")
        // Progress is rounded, then clamped to 0–100: 99.5 rounds up to 100, 42.4 rounds down to
        // 42, and 120.7 and -3.0 are clamped.
        assertEquals(100, api(99.5, null).progress)
        assertEquals(100, api(120.7, null).progress)
        assertEquals(0, api(-3.0, null).progress)
        assertEquals(42, api(42.4, null).progress)
        assertEquals("https://app.example/media/a.mp4", api(0.0, "/media/a.mp4").videoUrl)
        assertEquals("http://cdn.example/a.mp4", api(0.0, "http://cdn.example/a.mp4").videoUrl)
        assertNull(api(0.0, null).videoUrl)
        assertTrue(api(0.0, null).synced)
    }

    @Test
    fun jsonCodecRoundTripAndRefusals() {
        val courses = listOf(speech, music)
        assertEquals(courses, CourseJsonCodec.decode(CourseJsonCodec.encode(courses)))
        assertEquals(emptyList<Course>(), CourseJsonCodec.decode("[]"))
        // valid lacks its closing brace so each case can append extra fields before closing it;
        // with no synced field, the decoded course is unsynced.
        val valid = """{"id":"a","name":"n","category":"speech","teacher":"t","level":"","desc":"","focus":[],"progress":5"""
        assertEquals(false, CourseJsonCodec.decode("[$valid}]")!!.single().synced)
        // Each of these decodes to null rather than throwing: non-JSON, a non-array, a non-object
        // element, a null synced, a numeric videoUrl, a fractional or above-100 progress, an
        // unknown category, a missing teacher and a non-string focus item.
        listOf(
            "not json", "{}", "[1]", "[$valid,\"synced\":null}]", "[$valid,\"videoUrl\":3}]",
            "[${valid.replace("5", "5.0")}}]", "[${valid.replace("5", "101")}}]",
            "[${valid.replace("speech", "art")}}]", "[${valid.replace("\"teacher\":\"t\",", "")}}]",
            "[${valid.replace("[]", "[1]")}}]",
        ).forEach { assertNull(it, CourseJsonCodec.decode(it)) }
        // encode validates too, and a whitespace-only name makes it throw instead of writing the
        // course out.
        assertThrows(IllegalArgumentException::class.java) { CourseJsonCodec.encode(listOf(speech.copy(name = " "))) }
    }

    @Test
    fun offlineListIsTheStoredCoursesOrTheDefaults() = runBlocking {
        var invalid = 0
        // A missing stored value gives the defaults without calling the callback; an invalid one
        // gives the defaults and calls it once.
        assertEquals(DefaultCourses, resolveStoredCourses(null) { invalid++ })
        assertEquals(0, invalid)
        assertEquals(DefaultCourses, resolveStoredCourses("[{}]") { invalid++ })
        assertEquals(1, invalid)
        assertEquals(5, DefaultCourses.map { it.id }.toSet().size)
        // encode throws on an invalid course, so this line fails the test if any default breaks
        // the rules.
        CourseJsonCodec.encode(DefaultCourses) // the defaults are valid courses

        val dir = ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir
        // A nanoTime-based file name gives each run its own empty store, which is what yields the
        // defaults on the first read.
        val repository = DataStoreCourseRepository(
            PreferenceDataStoreFactory.create { File(dir, "courses-${System.nanoTime()}.preferences_pb") },
        )
        assertEquals(DefaultCourses, repository.courses.first())
        repository.saveCourses(listOf(music))
        assertEquals(listOf(music), repository.courses.first())
        repository.resetCourses()
        assertEquals(DefaultCourses, repository.courses.first())
    }
}

/**
 * Shared fixture builder, also used by HomeRulesTest; only the id, the category and the optional
 * fields vary.
 */
internal fun course(
    id: String,
    category: String,
    progress: Int = 0,
    videoUrl: String? = null,
    synced: Boolean = false,
) = Course(id, "课程$id", category, "老师", "基础", "简介", listOf("重点"), progress, videoUrl, synced)
