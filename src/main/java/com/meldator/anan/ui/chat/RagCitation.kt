/*
 * One numbered citation: source, pages, excerpt and score.
 */
package com.meldator.anan.ui.chat

data class RagCitation(
    val number: Int,
    val sourceName: String,
    val pages: List<Int>,
    val excerpt: String,
    val score: Float,
)
