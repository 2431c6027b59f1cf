/*
 * Checks which course the home continue card picks. A started, unfinished one (40) beats both a
 * new one and a finished one. Without one, the finished course listed first is returned here, and
 * an empty list gives null.
 */
package com.welmeto.tongzhougongji.home

import com.welmeto.tongzhougongji.course.course
import com.welmeto.tongzhougongji.ui.home.selectContinueCourse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HomeRulesTest {
    @Test
    fun continueCardPrefersAStartedUnfinishedCourse() {
        val new = course("a", "speech")
        val done = course("b", "speech", progress = 100)
        val started = course("c", "music", progress = 40)
        assertEquals(started, selectContinueCourse(listOf(new, done, started)))
        assertEquals(done, selectContinueCourse(listOf(done, new)))
        assertNull(selectContinueCourse(emptyList()))
    }
}
