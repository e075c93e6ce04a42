/*
 * Lists the response delivery choices: AUTO, SSE and NON_STREAMING.
 */
package com.meldator.anan.model

enum class StreamingMode { AUTO, SSE, NON_STREAMING }
