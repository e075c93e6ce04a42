package com.meldator.anan.agent

/** 一个本地文件匹配结果 */
data class LocalFileMatch(
    val name: String,
    val absolutePath: String,
    val sizeBytes: Long,
    val lastModified: Long,
)
