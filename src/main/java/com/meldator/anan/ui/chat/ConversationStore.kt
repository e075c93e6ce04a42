/*
 * Stores the chat history as one JSON array in the app's private files directory. It turns
 * StoredConversation lists, with their UiMessage entries, RAG citations and execution steps, into
 * nested JSON objects and reads them back. load and save lock the same instance, so one store
 * object never runs both at once. load fills missing optional fields with defaults, drops empty
 * assistant messages and returns the newest conversations first. Any read or write error is logged
 * and swallowed, so load then returns an empty list and save returns normally.
 */
package com.meldator.anan.ui.chat

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class ConversationStore(context: Context) {
    /**
     * The path depends only on the context's files directory, so every instance built from the
     * same context reads and writes the same file.
     */
    private val file = File(context.filesDir, FILE_NAME)

    /**
     * Shares the instance lock with save.
     */
    @Synchronized
    fun load(): List<StoredConversation> {
        // A missing file means there is no history yet, so the result is an empty list rather than
        // a logged failure.
        if (!file.exists()) return emptyList()
        // Any exception aborts the whole load, whether from an unreadable file, malformed JSON, a
        // non-object element or a missing id. One bad entry therefore discards every conversation.
        return runCatching {
                // The parsed list is sorted by updatedAt, highest first. For example, stored times
                // 100, 300, 200 come back as 300, 200, 100, whatever their order in the file.
                JSONArray(file.readText(Charsets.UTF_8)).let { array ->
                    buildList {
                        for (index in 0 until array.length()) {
                            val item = array.getJSONObject(index)
                            // A conversation without a messages array loads with no messages.
                            val messages = item.optJSONArray("messages") ?: JSONArray()
                            // id is the only required conversation field, because getString throws
                            // when it is absent. The other fields fall back to defaults, and the
                            // timestamps default to the load time, so an entry lacking updatedAt
                            // sorts to the top.
                            add(
                                StoredConversation(
                                    id = item.getString("id"),
                                    title = item.optString("title", "新对话"),
                                    createdAt = item.optLong("createdAt", System.currentTimeMillis()),
                                    updatedAt = item.optLong("updatedAt", System.currentTimeMillis()),
                                    modelProfileId = item.optString("modelProfileId", "local-minicpm5-1b"),
                                    messages =
                                        buildList {
                                            for (messageIndex in 0 until messages.length()) {
                                                val message = messages.getJSONObject(messageIndex)
                                                // A message without ragSources gets an empty
                                                // citation list.
                                                val sources = message.optJSONArray("ragSources") ?: JSONArray()
                                                // A message without an id gets System.nanoTime(), so
                                                // its id is new on every load rather than stable.
                                                add(
                                                    UiMessage(
                                                        id = message.optLong("id", System.nanoTime()),
                                                        role = message.optString("role", "user"),
                                                        content = message.optString("content"),
                                                        thinkingContent = message.optString("thinkingContent"),
                                                        rawContent = message.optString("rawContent"),
                                                        usedThinkingMode = message.optBoolean("usedThinkingMode", false),
                                                        ragSourceCount = message.optInt("ragSourceCount", 0),
                                                        ragSources =
                                                            buildList {
                                                                for (sourceIndex in 0 until sources.length()) {
                                                                    val source = sources.getJSONObject(sourceIndex)
                                                                    val pages = source.optJSONArray("pages") ?: JSONArray()
                                                                    // A citation without a number takes its position
                                                                    // plus one, so the third such entry becomes 3. The
                                                                    // score is read as a double and narrowed to a float.
                                                                    add(
                                                                        RagCitation(
                                                                            number = source.optInt("number", sourceIndex + 1),
                                                                            sourceName = source.optString("sourceName"),
                                                                            pages =
                                                                                buildList {
                                                                                    // optInt gives 0 for a page entry that is not a
                                                                                    // number, instead of failing the load.
                                                                                    for (pageIndex in 0 until pages.length()) add(pages.optInt(pageIndex))
                                                                                },
                                                                            excerpt = source.optString("excerpt"),
                                                                            score = source.optDouble("score", 0.0).toFloat(),
                                                                        ),
                                                                    )
                                                                }
                                                            },
                                                        executionSteps =
                                                            message.optJSONArray("executionSteps")
                                                                ?.let { steps ->
                                                                    buildList {
                                                                        // A missing executionSteps array becomes an empty
                                                                        // list through the elvis fallback.
                                                                        for (stepIndex in 0 until steps.length()) {
                                                                            add(steps.optString(stepIndex))
                                                                        }
                                                                    }
                                                                } ?: emptyList(),
                                                    ),
                                                )
                                            }
                                        }
                                            // Drop assistant placeholders that never received any text.
                                            .filterNot {
                                                // Only assistant messages with all three text fields
                                                // blank are removed, so a user message with empty
                                                // content is kept.
                                                it.role == "assistant" &&
                                                    it.content.isBlank() &&
                                                        it.thinkingContent.isBlank() &&
                                                        it.rawContent.isBlank()
                                            },
                                ),
                            )
                        }
                    }.sortedByDescending { it.updatedAt }
                }
            }
            .onFailure { Log.e(TAG, "Unable to read local conversations", it) }
            .getOrDefault(emptyList())
    }

    /**
     * Shares the instance lock with load.
     */
    @Synchronized
    fun save(conversations: List<StoredConversation>) {
        // Serialization or file errors are only logged, so the caller cannot tell whether anything
        // was written.
        runCatching {
            val array = JSONArray()
            // Each call rewrites the whole history, so any conversation left out of the argument
            // is gone from the file. Order is kept as given, because load re-sorts anyway.
            conversations.forEach { conversation ->
                val messages = JSONArray()
                // Every message is written, including blank assistant placeholders that load later
                // filters out.
                conversation.messages.forEach { message ->
                    messages.put(
                        JSONObject()
                            .put("id", message.id)
                            .put("role", message.role)
                            .put("content", message.content)
                            .put("thinkingContent", message.thinkingContent)
                            .put("rawContent", message.rawContent)
                            .put("usedThinkingMode", message.usedThinkingMode)
                            .put("ragSourceCount", message.ragSourceCount)
                            .put(
                                "ragSources",
                                JSONArray().apply {
                                    message.ragSources.forEach { citation ->
                                        put(
                                            JSONObject()
                                                .put("number", citation.number)
                                                .put("sourceName", citation.sourceName)
                                                .put("pages", JSONArray(citation.pages))
                                                .put("excerpt", citation.excerpt)
                                                .put("score", citation.score.toDouble()),
                                        )
                                    }
                                },
                            )
                            .put("executionSteps", JSONArray(message.executionSteps)),
                    )
                }
                // These keys must match the ones load reads. If a key is renamed only here, load
                // falls back to that field's default, or fails outright if the key is id.
                array.put(
                    JSONObject()
                        .put("id", conversation.id)
                        .put("title", conversation.title)
                        .put("createdAt", conversation.createdAt)
                        .put("updatedAt", conversation.updatedAt)
                        .put("modelProfileId", conversation.modelProfileId)
                        .put("messages", messages),
                )
            }
            // Write to a temporary file first, then swap it in place of the store.
            val temp = File(file.parentFile, "$FILE_NAME.tmp")
            // writeText overwrites any temp file left behind by an earlier failed save.
            temp.writeText(array.toString(), Charsets.UTF_8)
            // The rename replaces the old store in one step, so the store always holds a whole
            // history, the old one or the new one.
            if (!temp.renameTo(file)) {
                // If renameTo reports failure, the temp content is copied over the store and the
                // temp file is removed. If the copy throws, the delete is skipped and the failure
                // is logged.
                temp.copyTo(file, overwrite = true)
                temp.delete()
            }
        }
            .onFailure { Log.e(TAG, "Unable to save local conversations", it) }
    }

    companion object {
        /**
         * Also names the temp file, conversations.json.tmp, so both files sit in the same
         * directory.
         */
        private const val FILE_NAME = "conversations.json"
        private const val TAG = "ConversationStore"
    }
}
