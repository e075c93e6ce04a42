/*
 * Turns each AgentAction into an Android intent, starts it, and reports the outcome as an
 * AgentExecutionResult holding a success flag and a message. execute dispatches on the action
 * type, and most branches build an intent and hand it to launch. Local-file actions first check
 * that the path is a readable file under a shared storage root, then pass other apps a
 * FileProvider content URI with read permission. Map actions try the native app and fall back to a
 * web search page when it is missing. Local file search is not run here and always returns a
 * failed result.
 */
package com.meldator.anan.agent

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.Settings
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

object AgentActionExecutor {
    /**
     * Pinning the native map intents to this package makes startActivity throw
     * ActivityNotFoundException when that app is absent, which triggers the web fallback.
     */
    private const val AMAP_PACKAGE = "com.autonavi.minimap"

    /**
     * The when is exhaustive over the sealed type, so a new AgentAction subtype will not compile
     * until it gets a branch. Failures come back as results, not exceptions:
     * ActivityNotFoundException gets a fixed no-app message, and anything else gets its own
     * message or a default.
     */
    fun execute(context: Context, action: AgentAction): AgentExecutionResult = runCatching {
        when (action) {
            is SetAlarmAction -> launch(
                context,
                Intent(AlarmClock.ACTION_SET_ALARM).apply {
                    putExtra(AlarmClock.EXTRA_HOUR, action.hour)
                    putExtra(AlarmClock.EXTRA_MINUTES, action.minute)
                    putExtra(AlarmClock.EXTRA_MESSAGE, action.label)
                    putExtra(AlarmClock.EXTRA_VIBRATE, true)
                    // SKIP_UI asks the clock app to create the alarm without showing its screen;
                    // hour and minute pass through unchanged, so their range is whatever the
                    // action holds.
                    putExtra(AlarmClock.EXTRA_SKIP_UI, true)
                },
                "已交给系统时钟创建闹钟。"
            )

            is SetTimerAction -> launch(
                context,
                Intent(AlarmClock.ACTION_SET_TIMER).apply {
                    // EXTRA_LENGTH is in seconds, so a five-minute timer needs durationSeconds =
                    // 300.
                    putExtra(AlarmClock.EXTRA_LENGTH, action.durationSeconds)
                    putExtra(AlarmClock.EXTRA_MESSAGE, action.label)
                    putExtra(AlarmClock.EXTRA_SKIP_UI, true)
                },
                "已交给系统时钟启动倒计时。"
            )

            is CalendarEventAction -> launch(
                context,
                Intent(Intent.ACTION_INSERT).apply {
                    // Begin and end are epoch milliseconds; the calendar editor only opens
                    // prefilled, and nothing is saved until the user confirms.
                    data = CalendarContract.Events.CONTENT_URI
                    putExtra(CalendarContract.Events.TITLE, action.eventTitle)
                    putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, action.startMillis)
                    putExtra(CalendarContract.EXTRA_EVENT_END_TIME, action.endMillis)
                },
                "已打开日历，请确认保存日程。"
            )

            is DialAction -> launch(
                context,
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(action.phoneNumber)}")),
                "已打开拨号页面，请确认呼叫。"
            )

            is ComposeSmsAction -> launch(
                context,
                Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${Uri.encode(action.phoneNumber.orEmpty())}")).apply {
                    // A null number becomes an empty smsto: target, leaving the user to choose the
                    // recipient; the body travels in the sms_body extra.
                    putExtra("sms_body", action.body)
                },
                "已打开短信应用，请确认发送。"
            )

            is ComposeEmailAction -> launch(
                context,
                Intent(Intent.ACTION_SENDTO, Uri.Builder().scheme("mailto").opaquePart(action.address.orEmpty()).build()).apply {
                    // opaquePart places the address after mailto: unencoded, and a null address
                    // yields a bare mailto:; SENDTO restricts handlers to apps registered for that
                    // scheme.
                    putExtra(Intent.EXTRA_SUBJECT, action.subject)
                    putExtra(Intent.EXTRA_TEXT, action.body)
                },
                "已打开邮件应用，请确认发送。"
            )

            is OpenUrlAction -> launch(
                context,
                Intent(Intent.ACTION_VIEW, Uri.parse(action.url)),
                "已打开网页。"
            )

            is WebSearchAction -> launch(
                context,
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.baidu.com/s?wd=${Uri.encode(action.query)}")),
                "已使用浏览器搜索“${action.query}”。"
            )

            is ShareTextAction -> launch(
                context,
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        // Wrapping in createChooser makes the share sheet appear instead of going
                        // straight to a remembered default app.
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, action.text)
                    },
                    "分享"
                ),
                "已打开系统分享面板。"
            )

            is OpenSettingsAction -> {
                val intent = when (action.destination) {
                    SettingsDestination.MAIN -> Intent(Settings.ACTION_SETTINGS)
                    SettingsDestination.WIFI -> Intent(Settings.ACTION_WIFI_SETTINGS)
                    SettingsDestination.BLUETOOTH -> Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                    SettingsDestination.LOCATION -> Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    // App notification settings need the package passed as an extra, while
                    // APP_DETAILS carries it in a package: URI.
                    SettingsDestination.NOTIFICATIONS -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                        putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    }
                    SettingsDestination.APP_DETAILS -> Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${context.packageName}")
                    )
                }
                launch(context, intent, "已打开${action.destinationLabel}。")
            }
            is AmapNavigationAction -> launchAmapNavigation(context, action)
            is AmapSearchAction -> launchAmapSearch(context, action)
            is SearchLocalFilesAction -> AgentExecutionResult(false, "文件检索需要由 Anan 的本地搜索器执行。")
            is OpenLocalFileAction -> launchLocalFile(context, action.absolutePath)
            is ShareLocalFileAction -> shareLocalFile(context, action.absolutePath)
        }
    }.getOrElse { error ->
        AgentExecutionResult(
            false,
            when (error) {
                is ActivityNotFoundException -> "手机上没有可处理这个操作的应用。"
                else -> "操作没有成功：${error.message ?: "未知错误"}"
            }
        )
    }

    /**
     * A rejected path returns a failure before any URI is built. getUriForFile throws if the file
     * lies outside the provider's configured paths, and execute turns that into a failed result.
     */
    private fun launchLocalFile(context: Context, absolutePath: String): AgentExecutionResult {
        val file = resolveReadableSharedFile(context, absolutePath)
            ?: return AgentExecutionResult(false, "文件不存在、不可读取，或不在允许访问的共享存储中。")
        val contentUri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val mimeType = mimeTypeFor(file)
        return launch(
            context,
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, mimeType)
                // Without this grant the receiving app could not read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
            "已使用兼容应用打开“${file.name}”。"
        )
    }

    private fun shareLocalFile(context: Context, absolutePath: String): AgentExecutionResult {
        val file = resolveReadableSharedFile(context, absolutePath)
            ?: return AgentExecutionResult(false, "文件不存在、不可读取，或不在允许访问的共享存储中。")
        val contentUri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        return launch(
            context,
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = mimeTypeFor(file)
                    putExtra(Intent.EXTRA_STREAM, contentUri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
                "分享文件"
            ),
            "已打开“${file.name}”的系统分享面板。"
        )
    }

    /**
     * canonicalFile resolves ".." and symlinks so the checks below see the real location. For
     * example, ".../0/Download/../Android/data/x/f" becomes ".../0/Android/data/x/f" and is
     * rejected. Any exception yields null through getOrNull.
     */
    private fun resolveReadableSharedFile(context: Context, path: String): File? = runCatching {
        val file = File(path).canonicalFile
        // The return is non-local out of the inline lambda, so directories and unreadable files
        // return null from the whole function.
        if (!file.isFile || !file.canRead()) return null
        // App-private external directories are never exposed.
        val normalizedPath = file.path.replace('\\', '/').lowercase()
        if ("/android/data/" in normalizedPath || "/android/obb/" in normalizedPath) return null

        // Roots are the primary external storage plus, on Android 11 and later, each volume's
        // directory; volumes without a directory are skipped.
        val sharedRoots = buildList {
            @Suppress("DEPRECATION")
            add(Environment.getExternalStorageDirectory())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.getSystemService(StorageManager::class.java)!!.storageVolumes.forEach { volume ->
                    volume.directory?.let(::add)
                }
            }
        }.mapNotNull { root -> runCatching { root.canonicalFile }.getOrNull() }

        // Appending the separator keeps root "/storage/emulated/0" from accepting
        // "/storage/emulated/01/x".
        file.takeIf { candidate ->
            sharedRoots.any { root ->
                candidate.path == root.path || candidate.path.startsWith(root.path + File.separator)
            }
        }
    }.getOrNull()

    /**
     * Matching is on the lowercased extension, so "Photo.JPG" looks up "jpg"; an unknown or
     * missing extension falls back to application/octet-stream.
     */
    private fun mimeTypeFor(file: File): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"

    private fun launchAmapNavigation(
        context: Context,
        action: AmapNavigationAction
    ): AgentExecutionResult {
        // The destination is free text, so the user still picks the exact place in the map app.
        val nativeUri = Uri.Builder()
            .scheme("androidamap")
            .authority("keywordNavi")
            .appendQueryParameter("sourceApplication", "Anan")
            .appendQueryParameter("keyword", action.destination)
            .appendQueryParameter("style", "0")
            .build()

        // Only ActivityNotFoundException is caught here; if the web fallback also finds no
        // handler, that exception reaches execute and produces the no-app message.
        return try {
            launch(
                context,
                Intent(Intent.ACTION_VIEW, nativeUri).apply { setPackage(AMAP_PACKAGE) },
                "已打开高德地图，请选择准确地点后开始导航。"
            )
        } catch (_: ActivityNotFoundException) {
            // appendQueryParameter encodes the destination, so spaces and non-ASCII text survive
            // in the URL.
            val webUri = Uri.Builder()
                .scheme("https")
                .authority("uri.amap.com")
                .appendPath("search")
                .appendQueryParameter("keyword", action.destination)
                .appendQueryParameter("view", "list")
                .appendQueryParameter("src", "Anan")
                .appendQueryParameter("callnative", "1")
                .build()
            launch(
                context,
                Intent(Intent.ACTION_VIEW, webUri),
                "未检测到高德地图，已打开高德网页版搜索目的地。"
            )
        }
    }

    private fun launchAmapSearch(
        context: Context,
        action: AmapSearchAction
    ): AgentExecutionResult {
        // The native intent uses a "keywords" parameter, but the web fallback below uses
        // "keyword".
        val nativeUri = Uri.Builder()
            .scheme("androidamap")
            .authority("poi")
            .appendQueryParameter("sourceApplication", "Anan")
            .appendQueryParameter("keywords", action.keyword)
            .appendQueryParameter("dev", "0")
            .build()
        return try {
            launch(
                context,
                Intent(Intent.ACTION_VIEW, nativeUri).apply { setPackage(AMAP_PACKAGE) },
                "已在高德地图中搜索附近的“${action.keyword}”。"
            )
        } catch (_: ActivityNotFoundException) {
            val webUri = Uri.Builder()
                .scheme("https")
                .authority("uri.amap.com")
                .appendPath("search")
                .appendQueryParameter("keyword", action.keyword)
                .appendQueryParameter("view", "list")
                .appendQueryParameter("src", "Anan")
                .appendQueryParameter("callnative", "1")
                .build()
            launch(
                context,
                Intent(Intent.ACTION_VIEW, webUri),
                "未检测到高德地图，已打开高德网页版搜索。"
            )
        }
    }

    /**
     * Success means only that startActivity returned, not that the other app finished the task.
     * NEW_TASK is added to the caller's intent so that a non-Activity context can start it.
     */
    private fun launch(context: Context, intent: Intent, successMessage: String): AgentExecutionResult {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return AgentExecutionResult(true, successMessage)
    }
}
