/*
 * Turns a per-item key lambda into an index lookup, returning key(items[index]).
 */
package com.meldator.anan.ui.rag

class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
