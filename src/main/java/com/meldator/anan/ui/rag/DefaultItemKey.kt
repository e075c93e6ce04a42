package com.meldator.anan.ui.rag

/**
 * Returns null for every item, so no custom key is supplied.
 */
object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
