/*
 * Shows a Compose alert dialog for an update status, choosing between a blocking forced prompt and
 * a skippable optional one; the caller supplies what the update and dismiss actions do.
 */
package lol.thedihmaster.sonava.update

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.DialogProperties

/** مودال بروزرسانی. برای حالت‌های دیگر نمایشی داده نمی‌شود. */
@Composable
fun UpdateDialog(
    status: UpdateStatus,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    // isForced drives every difference below: it hides the dismiss button, ignores back presses
    // and outside taps, and picks the title and body text.
    val isForced = status is UpdateStatus.Forced
    // Each branch reads info from the matched variant, so the text below can use its notes.
    val info = when (status) {
        is UpdateStatus.Forced -> status.info
        is UpdateStatus.Optional -> status.info
        // بدون دیالوگ برای حالت‌های دیگر.
        else -> return
    }
    AlertDialog(
        // بروزرسانی اجباری بسته نمی‌شود.
        onDismissRequest = { if (!isForced) onDismiss() },
        confirmButton = {
            TextButton(onClick = onUpdate) {
                Text("بروزرسانی")
            }
        },
        dismissButton = if (isForced) null else {
            {
                // Only the optional case has this second button, and it calls onDismiss directly.
                TextButton(onClick = onDismiss) {
                    Text("بعداً")
                }
            }
        },
        title = {
            Text(if (isForced) "به\u200cروزرسانی لازم است" else "نسخه\u0654 جدید سونوا")
        },
        text = {
            val body = if (isForced) {
                // The forced body is a fixed warning with any non-null notesFa appended after a
                // blank line, while the optional body uses notesFa in place of its default
                // sentence.
                buildString {
                    append("این نسخه دیگر پشتیبانی نمی\u200cشود و ممکن است درست کار نکند. ")
                    append("برای ادامه، نسخه\u0654 جدید را نصب کن.")
                    info.notesFa?.let { append("\n\n"); append(it) }
                }
            } else {
                (info.notesFa ?: "نسخه\u0654 تازه\u200cای از اپ سونوا آماده است.") +
                    "\n\nهمین حالا به\u200cروزرسانی کن تا آخرین امکانات را داشته باشی."
            }
            Text(body)
        },
        properties = DialogProperties(
            dismissOnBackPress = !isForced,
            dismissOnClickOutside = !isForced,
        ),
    )
}
