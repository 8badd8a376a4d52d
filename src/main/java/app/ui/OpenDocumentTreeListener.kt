/*
 * Dialog callback that ignores its result arguments and opens the fragment's folder-tree picker.
 */
package app.ui

import android.content.Intent
import app.dialog.AppDialogs

/**
 * 폴더 선택 화면 열기
 */
class OpenDocumentTreeListener(private val fragment: AntivirusSettingsFragment): AppDialogs.DialogAction {
    override fun onResult(vararg objects: Any?) {
        fragment.directoryLauncher.launch(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
    }
}
