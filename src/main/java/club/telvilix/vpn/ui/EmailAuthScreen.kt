/*
 * Renders a full-screen email sign-in and registration flow, holding all of its input and progress
 * in remembered Compose state. Three modes switch the visible fields, the header, the button label
 * and the bottom link. The main button calls the AuthApi call for the current mode on a
 * composition-scoped coroutine. Registration succeeds by moving to the code page, while sign-in
 * and code verification hand their session to onAuthResult. Failures pass through mapError, which
 * turns server error codes into localized text shown under the fields.
 */
package club.telvilix.vpn.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.wallet.AuthApi
import kotlinx.coroutines.launch

/**
 * Full-screen email auth: SIGN IN / REGISTER with a 6-digit confirmation CODE on
 * sign-up. Success returns the session.
 *
 *  - register  : email + password(>=8) -> "send confirmation code" -> code page
 *  - code      : 6-digit code from the letter -> session
 *  - signin    : email + password -> session (skips code)
 */
@Composable
fun EmailAuthScreen(
    /** Session returned on success. */
    onAuthResult: (AuthApi.AuthResult) -> Unit,
    onError: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Back always closes, regardless of loading state.
    BackHandler { onDismiss() }

    // The language is read on each recomposition, so every label, hint and mapped error below
    // follows the current app language.
    val lang = LocalAppLanguage.current
    // The scope is tied to this composable, so requests started from the buttons are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Changing mode does not clear login or password, so values typed on the sign-in page carry
    // over to register and back.
    var mode by remember { mutableStateOf("signin") } // signin | register | code
    // The code page message, the verify call and the resend call all reuse this value, so it must
    // stay set after registration succeeds.
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Set to true before each submit coroutine starts and reset in its finally block. While it is
    // true, the main button and the mode links are disabled.
    var loading by remember { mutableStateOf(false) }
    // Any edit to a field clears the error, but info is cleared only by the next submit or resend,
    // so a resend notice can stay while the user types the code.
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) } // success notices (resend)

    // Any mode other than register or code falls back to the sign-in title.
    val headerTitle = when (mode) {
        "register" -> pick(lang, "Create account", "Создать аккаунт", "创建账户")
        "code" -> pick(lang, "Confirm email", "Подтверждение почты", "确认邮箱")
        else -> pick(lang, "Sign in", "Вход", "登录")
    }

    Surface(modifier = Modifier.fillMaxSize(), color = appBgColor) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // header (back always visible + enabled — see BackHandler above)
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onDismiss) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = appTextPrimary) }
                Text(headerTitle, color = appTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = appOrbitronFamily)
            }

            // One color set is built here and shared by every text field on all three pages.
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp).padding(top = 24.dp)) {
                val fieldColors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = appTextPrimary, unfocusedTextColor = appTextPrimary,
                    cursorColor = appAccentLight, focusedBorderColor = appAccentLight, unfocusedBorderColor = appBorder,
                    focusedLabelColor = appAccentLight, unfocusedLabelColor = appTextMuted,
                )

                // The code page hides the email and password fields, but their values stay in
                // state for the verify and resend calls.
                if (mode == "code") {
                    Text(
                        pick(lang, "Enter the 6-digit code we emailed to $login.",
                            "Введите 6-значный код, отправленный на $login.",
                            "请输入发送到 $login 的 6 位验证码。"),
                        color = appTextSecondary, fontSize = 14.sp, fontFamily = appExo2Family,
                    )
                    Spacer(Modifier.height(16.dp))
                    // A change is kept only if the whole new value is at most 6 digits. Pasting
                    // "1234567" or "12a4" leaves the old value unchanged instead of truncating it.
                    // error is reset on every change, even a rejected one, because only the
                    // assignment to code is inside the if.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { if (it.length <= 6 && it.all { c -> c.isDigit() }) code = it; error = null },
                        label = { Text(if (lang == AppLanguage.RU) "Код из письма" else if (lang == AppLanguage.ZH) "邮件验证码" else "Confirmation code") },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        colors = fieldColors,
                    )
                } else {
                    OutlinedTextField(
                        value = login,
                        onValueChange = { login = it.trim(); error = null },
                        label = { Text(if (lang == AppLanguage.RU) "Почта" else if (lang == AppLanguage.ZH) "邮箱" else "Email") },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        colors = fieldColors,
                    )
                    Spacer(Modifier.height(12.dp))
                    // The password is stored exactly as typed, with no trimming.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it; error = null },
                        label = { Text(if (lang == AppLanguage.RU) "Пароль" else if (lang == AppLanguage.ZH) "密码" else "Password") },
                        visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        colors = fieldColors,
                    )
                    // This hint matches the 8-character minimum that canSubmit enforces for
                    // register mode.
                    if (mode == "register") {
                        Spacer(Modifier.height(6.dp))
                        Text(pick(lang, "At least 8 characters.", "Минимум 8 символов.", "至少 8 个字符。"),
                            color = appTextMuted, fontSize = 12.sp, fontFamily = appExo2Family)
                    }
                }

                // Error and info texts are placed after the inputs, so they appear under the last
                // field of whichever page is showing.
                error?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(it, color = AppColors.red, fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = appExo2Family)
                }
                info?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(it, color = appAccentLight, fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = appExo2Family)
                }

                Spacer(Modifier.height(22.dp))
                // For example, sign-in with password "x" is allowed because 1 >= 1, but register
                // with "1234567" is blocked because 7 < 8. On the code page, "12345" is blocked
                // until a sixth digit is entered.
                val canSubmit = !loading && when (mode) {
                    "code" -> code.length == 6
                    else -> login.isNotBlank() && password.length >= (if (mode == "register") 8 else 1)
                }
                // The loading check inside onClick catches a second tap that arrives before
                // recomposition has applied enabled = false.
                Button(
                    onClick = {
                        if (loading) return@Button
                        error = null; info = null; loading = true
                        scope.launch {
                            // getOrThrow rethrows a failed result's exception, so each failure in
                            // the three branches ends in the single catch below.
                            try {
                                // The mode is read when the coroutine runs, which is right after
                                // the tap, so the call matches the page the user submitted from.
                                when (mode) {
                                    "register" -> {
                                        AuthApi.emailRegister(login, password).getOrThrow()
                                        // The switch to the code page happens only after
                                        // emailRegister succeeds. If it fails, mode stays
                                        // "register" and the mapped error shows. Login stays in
                                        // state because the code step sends it again with the code.
                                        mode = "code"; code = ""
                                    }
                                    "code" -> onAuthResult(AuthApi.emailVerify(login, code).getOrThrow())
                                    else -> onAuthResult(AuthApi.emailLogin(login, password).getOrThrow())
                                }
                            } catch (e: Exception) {
                                // The raw exception message is passed to mapError, which relies on
                                // it being a known server code. finally resets loading on success
                                // too, including after onAuthResult has returned.
                                error = mapError(lang, e.message)
                            } finally { loading = false }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = canSubmit,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = appAccentLight, contentColor = Color.White),
                ) {
                    // The spinner replaces the label, so the button keeps its 52dp height while a
                    // request runs.
                    if (loading) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = Color.White)
                    else Text(
                        when (mode) {
                            "register" -> if (lang == AppLanguage.RU) "ОТПРАВИТЬ КОД" else if (lang == AppLanguage.ZH) "发送验证码" else "SEND CODE"
                            "code" -> if (lang == AppLanguage.RU) "ПОДТВЕРДИТЬ И СОЗДАТЬ" else if (lang == AppLanguage.ZH) "验证并创建" else "CONFIRM & CREATE"
                            else -> if (lang == AppLanguage.RU) "ВОЙТИ" else if (lang == AppLanguage.ZH) "登录" else "SIGN IN"
                        },
                        fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = appOrbitronFamily,
                    )
                }
                Spacer(Modifier.height(14.dp))
                // Each mode shows exactly one bottom action: resend on the code page, or a link to
                // switch between sign-in and register.
                when (mode) {
                    "code" -> Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // Resend does not set loading. Its button is blocked only while a submit
                        // is running, not while another resend is in flight.
                        TextButton(onClick = {
                            if (loading) return@TextButton
                            error = null; info = null; scope.launch {
                                // The success notice is shown through info, not error, so it uses
                                // the accent color rather than red.
                                try { AuthApi.emailResend(login).getOrThrow(); info = pick(lang, "Code resent.", "Код отправлен повторно.", "验证码已重新发送。") }
                                catch (e: Exception) { error = mapError(lang, e.message) }
                            }
                        }, enabled = !loading) {
                            Text(if (lang == AppLanguage.RU) "Отправить код ещё раз" else if (lang == AppLanguage.ZH) "重新发送验证码" else "Resend code",
                                color = appAccentLight, fontWeight = FontWeight.SemiBold, fontFamily = appExo2Family)
                        }
                    }
                    "register" -> Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                        Text(pick(lang, "Have an account?", "Уже есть аккаунт?", "已有账户？"), color = appTextMuted, fontSize = 13.sp, fontFamily = appExo2Family)
                        // Only mode and error change here. login and password keep their values
                        // for the sign-in page.
                        TextButton(onClick = { mode = "signin"; error = null }, enabled = !loading) {
                            Text(if (lang == AppLanguage.RU) "Войти" else if (lang == AppLanguage.ZH) "登录" else "Sign in", color = appAccentLight, fontWeight = FontWeight.SemiBold, fontFamily = appExo2Family, fontSize = 13.sp)
                        }
                    }
                    "signin" -> Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                        Text(pick(lang, "No account?", "Нет аккаунта?", "没有账户？"), color = appTextMuted, fontSize = 13.sp, fontFamily = appExo2Family)
                        // Switching to register keeps the typed email and password, so the user
                        // only needs to meet the 8-character rule before sending the code.
                        TextButton(onClick = { mode = "register"; error = null }, enabled = !loading) {
                            Text(if (lang == AppLanguage.RU) "Зарегистрироваться" else if (lang == AppLanguage.ZH) "注册" else "Register", color = appAccentLight, fontWeight = FontWeight.SemiBold, fontFamily = appExo2Family, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Turns known server error codes into localized messages. A message that matches no code is shown
 * as it is, for example "timeout", and a null message gets the generic fallback text.
 */
private fun mapError(lang: AppLanguage, raw: String?): String {
    // Matching is exact and case-sensitive, so a code with different casing or extra text falls
    // through to the raw message.
    return when (raw) {
        "email_taken" -> pick(lang,
            "This email is already registered — sign in instead.",
            "Эта почта уже зарегистрирована — войдите.",
            "该邮箱已注册 — 请直接登录。")
        "code_expired" -> pick(lang,
            "Code expired — request a new one.",
            "Код истёк — запросите новый.",
            "验证码已过期 — 请重新获取。")
        "weak_password" -> pick(lang,
            "Password must be at least 8 characters.",
            "Пароль должен быть не короче 8 символов.",
            "密码至少需要 8 个字符。")
        "invalid_email" -> pick(lang,
            "Enter a valid email address.",
            "Введите корректный email.",
            "请输入有效的邮箱地址。")
        "invalid_login" -> pick(lang,
            "Wrong email or password.",
            "Неверная почта или пароль.",
            "邮箱或密码错误。")
        "email_send_failed" -> pick(lang,
            "Could not send the email — try again later.",
            "Не удалось отправить письмо — попробуйте позже.",
            "无法发送邮件 — 请稍后重试。")
        "wrong_code" -> pick(lang,
            "Wrong code — try again.",
            "Неверный код — попробуйте снова.",
            "验证码错误 — 请重试。")
        "too_many_attempts" -> pick(lang,
            "Too many attempts — request a new code.",
            "Слишком много попыток — запросите новый код.",
            "尝试次数过多 — 请重新获取验证码。")
        else -> raw ?: pick(lang, "Something went wrong.", "Что-то пошло не так.", "出现错误。")
    }
}
