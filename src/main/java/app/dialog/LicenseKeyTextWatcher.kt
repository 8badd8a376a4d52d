/*
 * Keeps a license key field in the form of uppercase four-character groups joined by dashes, and
 * rebuilds the text whenever an edit breaks that form.
 */
package app.dialog

import android.text.Editable
import android.text.TextWatcher
import java.util.Locale

class LicenseKeyTextWatcher : TextWatcher {
    /**
     * This is the number of characters per group; a dash sits at every fifth position.
     */
    val groupSize = 4

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {
        // The text is valid when it has at most 19 characters (16 key characters and three
        // dashes), dashes at indexes 4, 9 and 14, and digits or uppercase letters everywhere else.
        var isValidInput = s.length <= 19
        for (i in s.indices) {
            isValidInput = isValidInput and if (i > 0 && (i + 1) % (groupSize + 1) == 0) {
                '-' == s[i]
            } else {
                Character.isDigit(s[i]) or (Character.isLetter(s[i]) and Character.isUpperCase(s[i]))
            }
        }
        if (!isValidInput) {
            // Keep at most 16 letters or digits and regroup them as uppercase blocks joined by dashes.
            val content = CharArray(16)
            var index = 0
            var count = 0
            while (index < s.length && count < 16) {
                val currentChar = s[index]
                if (Character.isLetterOrDigit(currentChar)) {
                    content[count] = currentChar
                    count++
                }
                index++
            }
            val updatedCode = StringBuilder()
            for (i in content.indices) {
                if (Character.isLetterOrDigit(content[i])) {
                    updatedCode.append(
                        content[i].toString()
                            .uppercase(Locale.ROOT)
                    )
                    // A dash follows the fourth, eighth and twelfth characters but never the
                    // sixteenth, so "abcd1" becomes "ABCD-1".
                    if (i + 1 > 0 && i + 1 < 16 && (i + 1) % groupSize == 0) {
                        updatedCode.append('-')
                    }
                }
            }
            // Replacing the Editable runs afterTextChanged again; for ASCII letters and digits the
            // rebuilt text passes the check, so that second call changes nothing.
            s.replace(
                0,
                s.length,
                updatedCode.toString()
            )
        }
    }
}
