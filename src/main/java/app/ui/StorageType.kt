package app.ui

import android.content.Intent
import android.os.Build
import android.provider.DocumentsContract
import androidx.activity.result.ActivityResultLauncher
import app.dialog.DeviceUtils

/**
 * The storage a file-encryption tab browses. Its name travels in the "storageType" argument;
 * [volume] is DeviceUtils' volume type (1 primary, 2 removable).
 */
enum class StorageType(val volume: Int) {
    PHONE(1),
    SD_CARD(2);

    companion object {
        // The names the storage tabs use
        val Internal = PHONE
        val External = SD_CARD
    }
}

fun DeviceUtils.hasStoragePermission(storageType: StorageType): Boolean =
    hasStoragePermission(storageType.volume)

fun DeviceUtils.getStorageVolume(storageType: StorageType): DeviceUtils.LCStorageVolume? =
    getStorageVolume(storageType.volume)

/**
 * Item types of the encryption browser's FileData: 1 a folder, 2 a file reached by its path, 3 a
 * Storage Access Framework document.
 */
object FileSearchCacheManager {
    object ItemType {
        const val DIRECTORY = 1
    }
}

/** Opens the document tree picker at [volume] through [launcher], asking for a lasting grant. */
fun DeviceUtils.requestPermissionForStorageVolume(
    volume: DeviceUtils.LCStorageVolume,
    launcher: ActivityResultLauncher<Intent>,
) {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
    intent.addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION
            or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
    )
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && volume.uri != null) {
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, volume.uri)
    }
    launcher.launch(intent)
}
