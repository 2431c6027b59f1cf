/*
 * Defines the built-in course list that resolveStoredCourses returns when no valid saved data
 * exists, with one or more courses in each of the speech, broadcast, dubbing and music categories.
 */
package com.welmeto.tongzhougongji.data.course

/**
 * Ids follow the pattern default-category-n, and the speech category has two entries. Progress
 * values range from 31 to 72, and the text fields hold Chinese display strings.
 */
val DefaultCourses = listOf(
    Course(
        id = "default-speech-1",
        name = "自信表达与一分钟演讲",
        category = "speech",
        teacher = "张老师",
        level = "基础",
        desc = "训练自我介绍、主题表达、语速控制和舞台自信。",
        focus = listOf("结构表达", "语速控制", "情绪稳定"),
        progress = 72,
    ),
    Course(
        id = "default-broadcast-1",
        name = "播音朗读与普通话训练",
        category = "broadcast",
        teacher = "李老师",
        level = "进阶",
        desc = "围绕发音清晰度、停顿、重音、气息和节奏进行训练。",
        focus = listOf("发音清晰", "自然停顿", "重音处理"),
        progress = 64,
    ),
    Course(
        id = "default-dubbing-1",
        name = "动画角色配音模仿",
        category = "dubbing",
        teacher = "王老师",
        level = "兴趣",
        desc = "通过角色台词模仿训练声音变化、情绪表达与场景代入。",
        focus = listOf("角色语气", "情绪切换", "声音塑造"),
        progress = 46,
    ),
    Course(
        id = "default-music-1",
        name = "音乐节奏与听辨训练",
        category = "music",
        teacher = "陈老师",
        level = "基础",
        desc = "通过节拍、旋律、听辨和情绪感知建立音乐表达能力。",
        focus = listOf("节奏稳定", "旋律听辨", "情感感知"),
        progress = 58,
    ),
    Course(
        id = "default-speech-2",
        name = "主题演讲与故事讲述",
        category = "speech",
        teacher = "张老师",
        level = "提高",
        desc = "训练学生围绕一个主题组织内容，完成完整故事讲述。",
        focus = listOf("内容组织", "开头结尾", "表达感染力"),
        progress = 31,
    ),
)
