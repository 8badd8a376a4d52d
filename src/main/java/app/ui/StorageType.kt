package app.ui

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
