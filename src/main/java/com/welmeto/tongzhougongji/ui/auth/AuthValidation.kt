/*
 * Checks auth form input and returns the message of the first failing rule, or null when all pass;
 * branch order decides which message shows.
 */
package com.welmeto.tongzhougongji.ui.auth

fun validateLogin(identifier: String, password: String): String? = when {
    identifier.isBlank() -> "请输入用户名或邮箱"
    password.isEmpty() -> "请输入密码"
    else -> null
}

fun validateRegistration(
    displayName: String,
    username: String,
    email: String,
    password: String,
    confirmation: String,
): String? = when {
    // Display name is optional, but when given its trimmed length must be 1 to 10.
    displayName.isNotBlank() && displayName.trim().length !in 1..<11 -> "昵称需要 1 至 10 字"
    username.isBlank() && email.isBlank() -> "请填写用户名或邮箱"
    username.isNotBlank() && !isValidUsername(username) -> "用户名需要 3 至 10 位，只能包含字母、数字或下划线"
    email.isNotBlank() && !isValidEmail(email) -> "请输入有效邮箱"
    password.length !in 8..128 -> "密码需要 8 至 128 位字符"
    password != confirmation -> "两次输入的密码不一致"
    else -> null
}

private fun isValidUsername(value: String): Boolean {
    val username = value.trim()
    // Trimmed length 3 to 10, ASCII letters, digits or underscore only.
    return username.length in 3..<11 && username.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' }
}

private fun isValidEmail(value: String): Boolean {
    val email = value.trim()
    val separator = email.indexOf('@')
    // Needs a first @ with a character before and after it: "a@b" passes, "@b" fails.
    return separator > 0 && separator < email.lastIndex && !email.contains(' ')
}
