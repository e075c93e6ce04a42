/*
 * Renders a chat input bar with an optional folder badge above a rounded row, which holds a folder
 * toggle, a text field with a rotating placeholder and a send/stop button. ChatInput keeps two
 * pieces of state, the draft text and the current placeholder, and both are keyed to
 * conversationSessionKey so they reset together. A send press travels from ChatActionButton's
 * onSend lambda back into ChatInput. In RAG mode without a selected folder it opens folder
 * selection; otherwise it hands the draft to onSend, clears it and rotates the placeholder.
 * isGenerating chooses between the stop and send buttons, while isModelReady and agentMode
 * together gate editing and sending.
 */
package com.meldator.anan.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import com.meldator.anan.ui.theme.LocalExtendedColors

/**
 * Pool for randomPlaceholder; it must keep at least two distinct entries, because excluding the
 * only one would leave an empty list and random() throws on that.
 */
private val inputPlaceholders = listOf(
    "问问Anan...",
    "今天想聊些什么...",
    "尽管问...",
    "我们需要做什么...",
    "交给Anan...",
    "Anan在这里...",
    "和Anan聊聊...",
    "输入你的问题...",
    "和Anan一起思考...",
    "从这里开始...",
    "Anan陪你一起解决...",
    "让Anan想想...",
    "有事尽管问...",
    "想知道什么...",
    "随便聊聊吧...",
    "开始...",
    "问Anan就好...",
    "来聊个想法...",
    "嘿，问点什么...",
)

/**
 * Picks uniformly among entries not equal to excluding, and with null every entry qualifies. The
 * filter compares by value, so duplicate copies of the excluded text are all dropped and the
 * result always differs from it.
 */
private fun randomPlaceholder(excluding: String? = null): String {
    return inputPlaceholders.filter { it != excluding }.random()
}

/**
 * Callers own the mode flags and callbacks, and this composable owns only the draft and
 * placeholder. ragFolderName drives the badge, while ragFolderSelected drives the toggle fill and
 * decides whether send reaches onSend or onRagFolderClick.
 */
@Composable
fun ChatInput(
    onSend: (String) -> Unit,
    onStop: () -> Unit,
    isGenerating: Boolean,
    isModelReady: Boolean,
    conversationSessionKey: Long,
    ragMode: Boolean = false,
    agentMode: Boolean = false,
    ragFolderSelected: Boolean = false,
    ragFolderName: String? = null,
    onRagFolderClick: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Keyed remember discards the draft when the session key changes; for example, moving from key
    // 3 to key 4 starts with an empty field.
    var inputText by remember(conversationSessionKey) { mutableStateOf("") }
    // Chosen once per session key and replaced only after a successful send, so ordinary
    // recompositions keep the same prompt.
    var lastPlaceholder by remember(conversationSessionKey) { mutableStateOf(randomPlaceholder()) }
    val placeholder = lastPlaceholder
    val extColors = LocalExtendedColors.current
    // Fixed colors for RAG and agent styling that do not follow the theme.
    val ragGreen = Color(0xFFB8D5BF)
    val ragGreenSurface = Color(0xFFE4EFE7)
    val ragGreenText = Color(0xFF567760)
    val agentRed = Color(0xFFD1A3A3)
    val agentRedLight = Color(0xFFE0BABA)

    // The inset paddings come before the inner padding, so the whole bar sits above the navigation
    // bar and the on-screen keyboard.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .navigationBarsPadding()
            .imePadding()
            .padding(start = 18.dp, end = 18.dp, top = 8.dp, bottom = 4.dp)
    ) {
        // RAG文件夹徽章（显示在输入框上方）
        AnimatedVisibility(
            visible = ragMode && ragFolderName != null,
            enter = fadeIn() + scaleIn(),
            exit = fadeOut() + scaleOut(),
        ) {
            // The badge uses the same callback as the toggle. The ?: fallback keeps the text
            // non-null while the exit animation still draws after ragFolderName becomes null.
            Text(
                text = ragFolderName ?: "",
                modifier = Modifier
                    .padding(start = 10.dp, bottom = 6.dp)
                    .clip(CircleShape)
                    .background(ragGreenSurface)
                    .border(0.8.dp, ragGreen.copy(alpha = 0.8f), CircleShape)
                    .clickable(onClick = onRagFolderClick)
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                color = ragGreenText,
                style = MaterialTheme.typography.labelMedium,
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 5.dp,
                    shape = CircleShape,
                    ambientColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f),
                    spotColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.14f),
                )
                .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape)
                .border(
                    width = 1.dp,
                    brush = if (agentMode) {
                        // Agent mode gets a strong two-tone border; other modes use the theme
                        // gradient at 16% alpha, which gives only a faint outline.
                        Brush.linearGradient(
                            listOf(
                                agentRed.copy(alpha = 0.92f),
                                agentRedLight.copy(alpha = 0.72f),
                            )
                        )
                    } else {
                        Brush.linearGradient(
                            listOf(
                                extColors.gradientStart.copy(alpha = 0.16f),
                                extColors.gradientEnd.copy(alpha = 0.16f),
                            )
                        )
                    },
                    shape = CircleShape,
                )
                .padding(start = 22.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // RAG模式：始终显示文件夹按钮（点击选择或切换文件夹）
            if (ragMode) {
                // The toggle is filled when a folder is selected and shows only its outline
                // otherwise, and tapping it always calls onRagFolderClick.
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(
                            if (ragFolderSelected) ragGreen
                            else MaterialTheme.colorScheme.surfaceVariant
                        )
                        .border(1.4.dp, ragGreen.copy(alpha = 0.9f), CircleShape)
                        .clickable { onRagFolderClick() },
                )
                Spacer(modifier = Modifier.width(10.dp))
            }
            // weight(1f) gives the field whatever width remains after the toggle, the spacer and
            // the 42dp button.
            Box(modifier = Modifier.weight(1f).padding(vertical = 8.dp)) {
                // The placeholder sits under the field in the same Box and shows only for an empty
                // draft, so a whitespace-only draft hides it even though canSend stays false.
                if (inputText.isEmpty()) {
                    Text(
                        text = when {
                            // Agent mode is checked first, so its prompt shows even while the
                            // model is not ready, which matches the enabled rule below.
                            agentMode -> "告诉 Anan 要执行什么..."
                            isModelReady -> placeholder
                            else -> "正在加载模型..."
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                // Typing is locked during generation in every mode. For example,
                // isModelReady=false, agentMode=true and isGenerating=false give enabled=true.
                BasicTextField(
                    value = inputText,
                    onValueChange = { inputText = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyLarge.copy(
                        color = MaterialTheme.colorScheme.onBackground,
                    ),
                    enabled = (isModelReady || agentMode) && !isGenerating,
                    maxLines = 5,
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            // canSend uses isNotBlank, so a draft of only spaces cannot be sent. It ignores
            // isGenerating because the send button is hidden during generation.
            ChatActionButton(
                isGenerating = isGenerating,
                canSend = inputText.isNotBlank() && (isModelReady || agentMode),
                onStop = onStop,
                onSend = {
                    if (ragMode && !ragFolderSelected) {
                        // Pressing send here opens folder selection and keeps both the draft and
                        // the placeholder untouched.
                        onRagFolderClick()
                    } else {
                        // The draft is passed exactly as typed, without trimming.
                        onSend(inputText)
                        inputText = ""
                        // Excluding the current placeholder guarantees that the next empty field
                        // shows a different prompt.
                        lastPlaceholder = randomPlaceholder(excluding = lastPlaceholder)
                    }
                },
            )
        }
    }
}

/**
 * Both buttons are centered in one fixed 42dp box, so they swap in place with a scale-and-fade
 * animation and the row never shifts.
 */
@Composable
private fun ChatActionButton(
    isGenerating: Boolean,
    canSend: Boolean,
    onStop: () -> Unit,
    onSend: () -> Unit,
) {
    Box(modifier = Modifier.size(42.dp)) {
        AnimatedVisibility(
            visible = isGenerating,
            modifier = Modifier.align(Alignment.Center),
            enter = scaleIn() + fadeIn(),
            exit = scaleOut() + fadeOut(),
        ) {
            // The stop button has no enabled flag, so it responds whenever it is visible.
            IconButton(
                onClick = onStop,
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(Color.White)
                    .border(1.dp, Color.Black.copy(alpha = 0.12f), CircleShape),
                content = ChatInputIcons.stopGenerationIcon,
            )
        }

        AnimatedVisibility(
            visible = !isGenerating,
            modifier = Modifier.align(Alignment.Center),
            enter = scaleIn() + fadeIn(),
            exit = scaleOut() + fadeOut(),
        ) {
            // When canSend is false the button is disabled and dimmed, with background alpha 0.72
            // and icon tint alpha 0.3; both return to 1 once a send is allowed.
            IconButton(
                onClick = onSend,
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = if (canSend) 1f else 0.72f))
                    .border(1.dp, Color.Black.copy(alpha = 0.12f), CircleShape),
                enabled = canSend,
            ) {
                Icon(
                    imageVector = Icons.Default.ArrowUpward,
                    contentDescription = "发送",
                    modifier = Modifier.size(22.dp),
                    tint = Color.Black.copy(alpha = if (canSend) 1f else 0.3f),
                )
            }
        }
    }
}
