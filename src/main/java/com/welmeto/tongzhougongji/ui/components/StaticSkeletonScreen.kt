/*
 * Renders a scrollable placeholder page from plain strings: a dark red header card holding the
 * title and subtitle, then one paper card per entry in sections in list order, then a disclaimer
 * card with red text. Everything sits in one outer Column with 16dp padding and 14dp gaps, so the
 * cards stack and the whole page scrolls once it is taller than the screen. The only state kept is
 * the scroll position.
 */
package com.welmeto.tongzhougongji.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welmeto.tongzhougongji.ui.theme.brandDarkRed
import com.welmeto.tongzhougongji.ui.theme.brandRed
import com.welmeto.tongzhougongji.ui.theme.pageBackground
import com.welmeto.tongzhougongji.ui.theme.paper
import com.welmeto.tongzhougongji.ui.theme.textSecondary

/**
 * 静态骨架页：标题卡片、若干分区卡片和底部免责声明。
 */
@Composable
fun StaticSkeletonScreen(
    title: String,
    subtitle: String,
    sections: List<SkeletonSection>,
    disclaimer: String,
) {
    // The background comes before verticalScroll, so the fill covers the fixed viewport. The
    // padding comes after it, so the 16dp margin belongs to the scrolled content and moves with
    // it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // clip runs before background so the dark red fill takes the 21dp rounded corners. padding
        // comes last so the fill also reaches under the padded area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(21.dp))
                .background(brandDarkRed)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The heading semantics let screen readers treat the title as a heading and jump to
            // it. The section titles below use the same marking.
            Text(
                title,
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.headlineMedium,
                color = Color.White,
            )
            Text(subtitle, color = Color.White.copy(alpha = 0.94f), fontSize = 14.sp, lineHeight = 22.sp)
        }

        // An empty list leaves only the header and the disclaimer, still 14dp apart.
        sections.forEach { section ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(17.dp))
                    .background(paper)
                    .padding(17.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    section.title,
                    modifier = Modifier.semantics { heading() },
                    color = brandDarkRed,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black,
                )
                Text(section.description, color = textSecondary, fontSize = 14.sp, lineHeight = 22.sp)
            }
        }

        // A single Text gets its card look from its own clip, background and padding chain, with
        // no wrapping Column.
        Text(
            text = disclaimer,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(paper)
                .padding(15.dp),
            color = brandRed,
            fontSize = 13.sp,
            lineHeight = 21.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
