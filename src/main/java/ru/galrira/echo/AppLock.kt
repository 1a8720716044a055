package ru.galrira.echo

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal

/** Замок приложения: системная проверка личности (отпечаток, лицо или код экрана блокировки). */
object AppLock {

    /** Код запроса экрана подтверждения пароля до Android 11; его результат ловит MainActivity. */
    const val REQUEST_CONFIRM = 4711

    /** Замок возможен, только когда на устройстве задана защищённая блокировка экрана. */
    fun available(context: Context): Boolean =
        context.getSystemService(KeyguardManager::class.java)!!.isDeviceSecure

    /**
     * Системный ввод замка. С Android 11 — BiometricPrompt с допуском кода устройства, итог приходит
     * в [onResult]; до 11 — экран подтверждения пароля, итог приходит в onActivityResult активности.
     */
    fun authenticate(activity: Activity, title: String, onResult: (Boolean) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val prompt = BiometricPrompt.Builder(activity)
                .setTitle(title)
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
                )
                .build()
            // Отдельная неудачная попытка (чужой палец) не закрывает окно, поэтому
            // итог сообщается только при успехе или ошибке (в том числе отмене).
            prompt.authenticate(CancellationSignal(), activity.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onResult(true)
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onResult(false)
            })
        } else {
            @Suppress("DEPRECATION")
            val intent = activity.getSystemService(KeyguardManager::class.java)!!
                .createConfirmDeviceCredentialIntent(title, null)
            // Нет защищённой блокировки — и подтверждать нечего.
            if (intent == null) onResult(false)
            else activity.startActivityForResult(intent, REQUEST_CONFIRM)
        }
    }
}
