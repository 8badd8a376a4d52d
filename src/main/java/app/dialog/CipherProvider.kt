package app.dialog

import com.ralsavo.sd3prj.security.LCApplication
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Ciphers of the app's encrypted files: a fresh one on each use, all with one AES key made once and
 * kept in filesDir, so what one run writes the next reads.
 */
object CipherProvider {
    private const val KEY_FILE = "CipherKey"

    val encryptCipher: Cipher
        get() = cipher(Cipher.ENCRYPT_MODE)

    val decryptCipher: Cipher
        get() = cipher(Cipher.DECRYPT_MODE)

    private fun cipher(mode: Int): Cipher {
        val key = key()
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(mode, SecretKeySpec(key, 0, 32, "AES"), IvParameterSpec(key, 32, 16))
        return cipher
    }

    // 32 bytes of key, then 16 of IV
    @Synchronized
    private fun key(): ByteArray {
        val file = File(LCApplication.instance.filesDir, KEY_FILE)
        if (file.length() == 48L) return file.readBytes()
        val key = ByteArray(48).also { SecureRandom().nextBytes(it) }
        file.writeBytes(key)
        return key
    }
}
