/*
 * Shows the sign-in and sign-up form, and a separate full-screen spinner for while a saved session
 * is being restored. AuthScreen keeps all form fields in local Compose state and switches between
 * a login layout and a registration layout. On submit it validates locally, then calls the
 * caller's suspend callback in a coroutine tied to the composition. While that runs, the submit
 * and mode-switch buttons are disabled, and any exception message is shown under the fields.
 * AuthField wraps OutlinedTextField so every input shares one look, with optional password
 * masking.
 */
package com.welmeto.tongzhougongji.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welmeto.tongzhougongji.ui.theme.brandDarkRed
import com.welmeto.tongzhougongji.ui.theme.brandRed
import com.welmeto.tongzhougongji.ui.theme.pageBackground
import com.welmeto.tongzhougongji.ui.theme.paper
import com.welmeto.tongzhougongji.ui.theme.textSecondary

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * The callbacks carry the whole outcome. A normal return counts as success and leaves the error
 * cleared, and a thrown exception's message is shown in red. This screen does not navigate by
 * itself, so the caller must react to a successful login or registration.
 */
@Composable
fun AuthScreen(
    onLogin: suspend (identifier: String, password: String) -> Unit,
    onRegister: suspend (displayName: String, username: String, email: String, password: String) -> Unit,
) {
    // State is held with remember, so it survives recomposition but not recreation of the
    // composition.
    var registerMode by remember { mutableStateOf(false) }
    var displayName by remember { mutableStateOf("") }
    // identifier is read only in login mode; username, email and displayName only in register
    // mode. password is shared by both modes.
    var identifier by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var submitting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // A validation message stops the request before any callback runs. Mode decides which
    // validator and which callback are used.
    fun submit() {
        val validationError =
            if (registerMode) validateRegistration(displayName, username, email, password, confirmation)
            else validateLogin(identifier, password)
        if (validationError != null) {
            errorMessage = validationError
            return
        }
        // Setting submitting before launching disables the submit button and the mode toggle for
        // as long as the callback runs.
        submitting = true
        errorMessage = null
        scope.launch {
            try {
                if (registerMode) onRegister(displayName, username, email, password)
                else onLogin(identifier, password)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Exceptions without a message fall back to a generic retry prompt.
                errorMessage = error.message ?: "请求失败，请稍后重试"
            } finally {
                // Runs after success, failure and cancellation alike, so the button is never left
                // disabled once the callback ends.
                submitting = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(brandDarkRed, RoundedCornerShape(24.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Text("童舟共济", color = Color.White.copy(alpha = 0.82f), fontSize = 13.sp)
            Text(
                text = if (registerMode) "创建学习账号" else "欢迎回来",
                style = MaterialTheme.typography.headlineMedium,
                color = Color.White,
                modifier = Modifier.semantics { heading() },
            )
            Text(
                text = if (registerMode) "注册后，课程和学习进度将在手机与网站间同步。"
                else "登录后继续课程学习与表达训练。",
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 14.sp,
                lineHeight = 22.sp,
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(paper, RoundedCornerShape(22.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(13.dp),
        ) {
            if (registerMode) {
                AuthField(
                    value = displayName,
                    onValueChange = { if (it.length <= 10) displayName = it },
                    label = "昵称（可选）",
                    keyboardType = KeyboardType.Text,
                )
                AuthField(
                    value = username,
                    onValueChange = { if (it.length <= 10) username = it },
                    label = "用户名（推荐）",
                    keyboardType = KeyboardType.Ascii,
                )
                // The email has no length filter, unlike the two fields above.
                AuthField(
                    value = email,
                    onValueChange = { email = it },
                    label = "监护人邮箱（可选）",
                    keyboardType = KeyboardType.Email,
                )
                // The input filters above only cap username and nickname at 10 characters. The
                // other rules in this hint, such as the 3-character minimum, the allowed
                // characters and uniqueness, are not checked by these filters.
                Text(
                    "用户名和邮箱至少填写一项。用户名仅限 3–10 位字母、数字或下划线，且不可重复；昵称为 1–10 字、允许重复，留空则使用用户名。",
                    color = textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            } else {
                AuthField(
                    value = identifier,
                    onValueChange = { identifier = it },
                    label = "用户名或邮箱",
                    keyboardType = KeyboardType.Text,
                )
            }
            // This is the only field shown in both modes, so its value is kept across a mode
            // switch only until the toggle clears it.
            AuthField(
                value = password,
                onValueChange = { password = it },
                label = "密码",
                keyboardType = KeyboardType.Password,
                password = true,
            )
            if (registerMode) {
                AuthField(
                    value = confirmation,
                    onValueChange = { confirmation = it },
                    label = "再次输入密码",
                    keyboardType = KeyboardType.Password,
                    password = true,
                )
            }
            // Shown between the fields and the button, and only when a validation or request error
            // is set.
            errorMessage?.let {
                Text(it, color = brandRed, fontSize = 13.sp)
            }
            // Refers to the local submit function, so each click reads the current field values.
            Button(
                onClick = ::submit,
                enabled = !submitting,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brandRed),
            ) {
                // While submitting, the spinner takes the label's place inside the same 52 dp
                // button.
                if (submitting) {
                    CircularProgressIndicator(
                        strokeWidth = 2.dp,
                        color = Color.White,
                    )
                } else {
                    Text(
                        if (registerMode) "注册并登录" else "登录",
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (registerMode) "已有账号？" else "还没有账号？",
                    color = textSecondary,
                    fontSize = 13.sp,
                )
                // Switching modes clears the error and both password fields but keeps the
                // identifier, username, email and nickname text. It is disabled during a request,
                // so the mode cannot change while the callback is running.
                TextButton(
                    onClick = {
                        registerMode = !registerMode
                        errorMessage = null
                        password = ""
                        confirmation = ""
                    },
                    enabled = !submitting,
                ) {
                    Text(
                        text = if (registerMode) "返回登录" else "立即注册",
                        color = brandRed,
                    )
                }
            }
        }
        // Adds bottom space after the form card, on top of the 18 dp spacing and 20 dp padding of
        // the scrolling column.
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * keyboardType only picks which soft keyboard appears and does not filter input; filtering is left
 * to each caller's onValueChange. With password set, the text is masked on screen while value
 * keeps the real characters.
 */
@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType,
    password: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(13.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = brandRed,
            focusedLabelColor = brandRed,
            cursorColor = brandRed,
        ),
    )
}

/**
 * Takes no input and keeps no state. It is a static centered spinner with a status line, for the
 * caller to show until its stored session check finishes.
 */
@Composable
fun SessionLoadingScreen() {
    Column(
        modifier = Modifier.fillMaxSize().background(pageBackground),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        CircularProgressIndicator(color = brandRed)
        Text("正在恢复登录状态…", modifier = Modifier.padding(top = 14.dp), color = textSecondary)
    }
}
