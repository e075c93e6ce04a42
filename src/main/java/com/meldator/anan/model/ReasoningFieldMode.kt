/*
 * Picks which JSON key reasoningValue reads; AUTO falls back, NONE gives "".
 */
package com.meldator.anan.model

enum class ReasoningFieldMode { AUTO, REASONING_CONTENT, REASONING, NONE }
