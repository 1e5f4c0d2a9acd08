/*
 * Renders a settings card that shows either a confirmation that premium is active or a form for
 * redeeming a serial code. In the form, the typed code and a busy flag live in caller-supplied
 * MutableState objects, and the check button reads and writes both. Pressing the button launches a
 * coroutine that sends the code through ApiClient.redeemSerialCode and turns the response into a
 * status flag and a message. It passes both to onAdFreeStatusChanged and then clears the busy
 * flag. A link below the button hands a store address to onOpenWebView.
 */
package com.example.deviceinfo

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The caller owns all state and effects here: the code text and busy flag come in as MutableState,
 * and the redemption result and store link leave through callbacks rather than being kept in this
 * class.
 */
internal class SettingsScreenCardContent(
    private val isAdFree: Boolean,
    private val keyboardController: SoftwareKeyboardController?,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val onAdFreeStatusChanged: (Boolean, String) -> Unit,
    private val onOpenWebView: (String, String) -> Unit,
    private val promoCode: MutableState<String>,
    private val isChecking: MutableState<Boolean>,
) {
    /**
     * As an operator, invoke lets the caller draw the card by calling the instance like a
     * composable function.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(16.dp)) {
            // isAdFree is fixed for the life of the instance, so leaving the redemption form takes
            // a new instance built with the updated flag.
            if (isAdFree) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Rounded.CheckCircle,
                        contentDescription = null,
                        tint = Color.Green,
                    )
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text("Premium aktiviert", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Text("Keine Werbung mehr!", style = MaterialTheme.typography.bodySmall)
                    }
                }
            } else {
                Text("Werbung entfernen", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Geben Sie einen Seriencode ein, um Werbung dauerhaft zu entfernen.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(16.dp))
                // Reading through the delegate makes recomposition track the state, while edits
                // are written back through promoCode.value.
                val promoCodeValue by promoCode
                OutlinedTextField(value = promoCodeValue, onValueChange = { promoCode.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Code") }, singleLine = true)
                Spacer(Modifier.height(16.dp))
                val isCheckingValue by isChecking
                // The keyboard is hidden and the busy flag is set before the coroutine starts,
                // which disables the button at once and blocks a second request. The button is
                // enabled only when no check is running and the field is not empty.
                Button(onClick = {
                    keyboardController?.hide()
                    isChecking.value = true
                    coroutineScope.launch {
                        val response = ApiClient.redeemSerialCode(context, promoCode.value)
                        // A null status counts as not ad-free. With a null message, status true
                        // yields the active-licence text, and a null status yields the
                        // invalid-code text.
                        val status = response.ad_free_status ?: false
                        val message = response.message ?: if (status) "Deine Lizenz ist aktiv." else "Dieser Code ist ungültig."
                        onAdFreeStatusChanged(status, message)
                        // The busy flag is cleared on the main dispatcher, and only after the
                        // callback has received the result.
                        withContext(Dispatchers.Main) {
                            isChecking.value = false
                        }
                    }
                }, modifier = Modifier.fillMaxWidth(), enabled = !isCheckingValue && promoCodeValue.isNotEmpty()) {
                    // The button content cross-fades over 400 ms between the spinner and the
                    // label, keyed on the busy flag.
                    AnimatedContent(
                        targetState = isCheckingValue,
                        transitionSpec = {
                            fadeIn(tween(400)).togetherWith(fadeOut(tween(400)))
                        },
                        label = "Button Animation",
                    ) { checkingState ->
                        if (checkingState) {
                            CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                        } else {
                            Text("Prüfen", fontWeight = FontWeight.Bold)
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
                // The store address includes the app's own package name, so it follows whatever
                // package identifier the app is built with.
                val storeUrl = "https://apps.vendor.example/index.php?package=${context.packageName}"
                Text(
                    "Noch keinen Code? Lizenz kaufen",
                    modifier = Modifier
                        .clickable {
                            // The second argument is the title that the caller's web view is given
                            // for the shop page.
                            onOpenWebView(storeUrl, "Lizenz Shop")
                        }
                        .align(Alignment.CenterHorizontally),
                    style = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, textDecoration = TextDecoration.Underline),
                )
            }
        }
    }
}
