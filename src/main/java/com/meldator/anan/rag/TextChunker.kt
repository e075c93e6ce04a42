/*
 * Splits parsed sections into smaller sections whose size is measured in tokenizer tokens, and
 * each piece keeps the page of its source section. Text is normalized and cut after
 * sentence-ending punctuation or newlines. Sentences are then packed greedily up to maxTokens,
 * carrying up to 80 trailing characters into the next chunk as overlap. Chunks never cross section
 * boundaries. A sentence that alone exceeds the limit goes to splitLongText.
 */
package com.meldator.anan.rag

class TextChunker(private val tokenizer: BertTokenizer) {
    /**
     * A zero-width lookbehind, so each piece keeps its closing Chinese or ASCII terminator or
     * newline.
     */
    private val sentenceBoundary = Regex("(?<=[。！？；.!?;\\n])")

    fun chunk(sections: List<ParsedSection>, maxTokens: Int = 360): List<ParsedSection> {
        val result = mutableListOf<ParsedSection>()
        sections.forEach { section ->
            val clean = section.text
                .replace(Regex("[\\t ]+"), " ")
                .replace(Regex("\\n{3,}"), "\n\n")
            val pieces = clean.split(sentenceBoundary).map { it.trim() }.filter { it.isNotBlank() }
            val buffer = StringBuilder()
            fun flush() {
                val text = buffer.toString().trim()
                if (text.isNotBlank()) result += ParsedSection(text, section.page)
                buffer.clear()
            }
            pieces.forEach { sentence ->
                val sentenceTokens = tokenizer.tokenCount(sentence)
                // An oversized sentence closes the current chunk and is emitted as separate
                // pieces. The buffer is left empty, so no overlap follows it.
                if (sentenceTokens > maxTokens) {
                    flush()
                    splitLongText(sentence, maxTokens).forEach { result += ParsedSection(it, section.page) }
                    return@forEach
                }
                // Sentences were trimmed, so they are joined here with no separator.
                val candidate = if (buffer.isEmpty()) sentence else "$buffer$sentence"
                if (buffer.isNotEmpty() && tokenizer.tokenCount(candidate) > maxTokens) {
                    // Carry the tail of the previous chunk over as overlap, when it fits beside the sentence
                    val overlap = buffer.takeLast(80).takeIf { tokenizer.tokenCount("$it$sentence") <= maxTokens } ?: ""
                    flush()
                    buffer.append(overlap).append(sentence)
                } else {
                    buffer.append(sentence)
                }
            }
            flush()
        }
        return result
    }

    private fun splitLongText(text: String, maxTokens: Int): List<String> {
        val result = mutableListOf<String>()
        var start = 0
        while (start < text.length) {
            var end = minOf(text.length, start + 500)
            // The window starts at up to 500 characters and shrinks 20 at a time until it fits,
            // for example 500, 480 and so on down to 380 when 380 characters fit.
            while (end > start + 1 && tokenizer.tokenCount(text.substring(start, end)) > maxTokens) {
                end -= 20
            }
            // If shrinking passed start, a fixed 200-character piece is taken without rechecking
            // its token count.
            if (end <= start) end = minOf(text.length, start + 200)
            result += text.substring(start, end)
            if (end >= text.length) break
            // The next window starts 80 characters back for overlap, for example at 300 after an
            // end of 380. It always starts at least one character past the old start, so the loop
            // keeps advancing.
            start = maxOf(start + 1, end - 80)
        }
        return result
    }
}
