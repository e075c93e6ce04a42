package com.meldator.anan.ui.chat

internal val creativeSuggestionPool =
    listOf(
        "帮我梳理今天最重要的三件事",
        "解释一个最近流行的科技概念",
        "陪我构思一个有趣的新项目",
        "写一段温柔但有力量的话",
        "帮我把一个复杂问题拆简单",
        "推荐一个值得深入思考的话题",
        "和我进行一次五分钟头脑风暴",
        "帮我设计一个高效学习计划",
        "讲一个短小但有余味的故事",
        "从不同角度分析我的想法",
        "提出一个今天可以完成的小目标",
        "帮我发现一个容易忽略的细节",
    )

/**
 * Returns three distinct pool entries in random order. A pool under three items yields fewer.
 */
internal fun defaultWelcomeSuggestions(): List<String> =
    creativeSuggestionPool.shuffled().take(3)
