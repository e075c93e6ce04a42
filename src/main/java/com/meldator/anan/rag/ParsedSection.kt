/*
 * A piece of parsed text, with a page number only for PDFs.
 */
package com.meldator.anan.rag

data class ParsedSection(val text: String, val page: Int? = null)
