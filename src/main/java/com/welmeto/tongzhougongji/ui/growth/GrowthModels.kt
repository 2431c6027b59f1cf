/*
 * Fixed demo data for the growth screens: a profile, stats, ability scores, badges, dated training
 * entries and a report, all built from literal values with nothing loaded at runtime.
 */
package com.welmeto.tongzhougongji.ui.growth

val demoGrowthProfile = GrowthProfile(
    name = "学生A（演示）",
    level = "声音表达启蒙阶段",
    totalScore = 86,
)

/**
 * The "86" duplicates demoGrowthProfile.totalScore as text, so edit both together.
 */
val GrowthStats = listOf(
    GrowthStat("28", "学习天数"),
    GrowthStat("36", "训练次数"),
    GrowthStat("86", "综合指数"),
)

/**
 * Scores are plain Ints, and nothing here checks their range.
 */
val GrowthAbilities = listOf(
    GrowthAbility("发音清晰度", 88, "咬字较清楚，普通话基础良好"),
    GrowthAbility("表达流畅度", 82, "整体连贯，长句表达仍需练习"),
    GrowthAbility("情感表现力", 79, "情绪变化开始明显，可继续强化"),
    GrowthAbility("节奏控制力", 84, "停顿意识提升，语速趋于稳定"),
)

val GrowthBadges = listOf(
    GrowthBadge("坚持练习", "连续完成训练"),
    GrowthBadge("清晰表达", "发音表现优秀"),
    GrowthBadge("勇敢开口", "完成演讲任务"),
)

/**
 * Dates are plain text, so the newest-first order is set by the order of the entries.
 */
val GrowthTimeline = listOf(
    GrowthTimelineEntry("04-29", "播音朗读训练", "完成《春天来了》朗读，模拟 AI 建议放慢语速。", 86),
    GrowthTimelineEntry("04-27", "角色配音训练", "完成开心、惊讶、坚定三种情绪表达。", 82),
    GrowthTimelineEntry("04-24", "一分钟演讲", "完成自我介绍训练，表达结构更加完整。", 88),
    GrowthTimelineEntry("04-20", "音乐节奏训练", "完成节奏跟读练习，停顿稳定性提升。", 84),
)

/**
 * The summary text shown to users says these conclusions are preset demo data.
 */
val demoGrowthReport = GrowthReport(
    title = "阶段学习报告（演示）",
    summary = "以下结论由静态演示数据预设，不是服务器、教师端或真实学生档案生成。",
    items = listOf(
        "本阶段学生能够主动完成声音训练，练习频率稳定。",
        "发音清晰度提升明显，播音朗读类任务完成度较高。",
        "情感表达和角色代入仍有提升空间，建议增加配音模仿训练。",
        "下一阶段建议重点训练语速控制、停顿节奏和情绪变化。",
    ),
)
