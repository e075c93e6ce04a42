package com.meldator.anan.rag

import android.content.Context

/**
 * Counts tokens the way BERT's basic tokenizer splits text: every CJK character and every
 * punctuation mark is a token of its own, the rest splits into words at whitespace, and control
 * characters are dropped.
 */
class BertTokenizer(context: Context) {
    fun tokenCount(text: String): Int {
        var count = 0
        var inWord = false
        var offset = 0
        while (offset < text.length) {
            val codePoint = text.codePointAt(offset)
            offset += Character.charCount(codePoint)
            when {
                Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint) -> inWord = false
                isControl(codePoint) -> Unit
                isCjk(codePoint) || isPunctuation(codePoint) -> {
                    count++
                    inWord = false
                }
                !inWord -> {
                    count++
                    inWord = true
                }
            }
        }
        return count
    }

    private fun isControl(codePoint: Int): Boolean = codePoint == 0 || codePoint == 0xFFFD ||
        Character.getType(codePoint).let { it == Character.CONTROL.toInt() || it == Character.FORMAT.toInt() }

    /**
     * ASCII symbols such as "$" and "^" count as punctuation, as in BERT.
     */
    private fun isPunctuation(codePoint: Int): Boolean =
        codePoint in 33..47 || codePoint in 58..64 || codePoint in 91..96 || codePoint in 123..126 ||
            when (Character.getType(codePoint).toByte()) {
                Character.CONNECTOR_PUNCTUATION, Character.DASH_PUNCTUATION, Character.START_PUNCTUATION,
                Character.END_PUNCTUATION, Character.INITIAL_QUOTE_PUNCTUATION, Character.FINAL_QUOTE_PUNCTUATION,
                Character.OTHER_PUNCTUATION -> true
                else -> false
            }

    private fun isCjk(codePoint: Int): Boolean = codePoint in 0x4E00..0x9FFF || codePoint in 0x3400..0x4DBF ||
        codePoint in 0x20000..0x2A6DF || codePoint in 0x2A700..0x2B73F || codePoint in 0x2B740..0x2B81F ||
        codePoint in 0x2B820..0x2CEAF || codePoint in 0xF900..0xFAFF || codePoint in 0x2F800..0x2FA1F
}
