/*
 * Gathers device and environment facts: a lasting identifier, the Wi-Fi gateway address, a mobile
 * generation label, connectivity, overlay, accessibility and usage-stats state, and which storage
 * volumes are mounted and granted. Most lookups reach the platform through the application object
 * returned by LCApplication.getInstance(). The storage helpers build on one another:
 * getStorageVolume produces LCStorageVolume records with tree URIs, hasStoragePermission and
 * needsSdCardPermission choose a volume from it, hasPersistedUriPermission matches its URI against
 * persisted grants, and requestPermissionForStorageVolume asks the user for one. Encrypted files
 * hold a single serialized String passed through ciphers from CipherProvider, written by
 * writeEncryptedString and read back by readEncryptedString.
 */
package app.dialog

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.activity.result.ActivityResultLauncher
import util.Analytics
import com.ralsavo.sd3prj.security.LCApplication
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.lang.reflect.Array
import java.math.BigInteger
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.UUID
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream

object DeviceUtils {

    /**
     * Tries three sources in order: the secure ANDROID_ID setting, then a value read through
     * Analytics.get under "SpfsUuid"/"SpfsCategory", then a new random UUID. The new UUID is
     * handed to Analytics.put under the same two keys that the second step reads. An empty string
     * counts as missing at each step, and a failed settings read is swallowed so the fallbacks
     * still run.
     */
    fun getDeviceId(): String {
        var id: String? = null

        try {
            id = Settings.Secure.getString(LCApplication.getInstance().contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            // Ignore
        }

        if (id == null || id.isEmpty()) {
            id = Analytics.get(null, "SpfsUuid", "SpfsCategory") as String?

            if (id == null || id.isEmpty()) {
                id = UUID.randomUUID().toString()
                Analytics.put(id, "SpfsUuid", "SpfsCategory")
            }
        }

        return id
    }

    fun getEncryptedDeviceId(): String {
        val deviceId = getDeviceId()
        // Falls back to the plain id when Analytics.hash returns null, so the result is never
        // null.
        return Analytics.hash(deviceId.toByteArray()) ?: deviceId
    }

    fun getGatewayAddress(): String? {
        val wm = LCApplication.getInstance().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val gateway = wm.dhcpInfo.gateway.toLong()

        try {
            var addressBytes = BigInteger.valueOf(gateway).toByteArray()
            if (addressBytes.isNotEmpty()) {
                val reversedBytes = ByteArray(addressBytes.size)
                for (i in 0..addressBytes.size - 1) {
                    reversedBytes[addressBytes.size - 1 - i] = addressBytes[i]
                }
                addressBytes = reversedBytes
            }
            // getByAddress accepts only 4 or 16 bytes. A gateway of 0 gives the single byte [0],
            // which throws UnknownHostException, and the method then returns null.
            return InetAddress.getByAddress(addressBytes).hostAddress
        } catch (e: UnknownHostException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Returns null unless the active network is cellular. A cellular subtype is mapped to a
     * generation label, and any subtype not listed becomes "?G".
     */
    fun getNetworkType(): String? {
        var networkType: String? = null

        val cm = LCApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetworkInfo

        if (network != null && network.type == ConnectivityManager.TYPE_MOBILE) {
            when (network.subtype) {
                TelephonyManager.NETWORK_TYPE_1xRTT -> networkType = "2G"
                TelephonyManager.NETWORK_TYPE_CDMA -> networkType = "2G"
                TelephonyManager.NETWORK_TYPE_EDGE -> networkType = "2G"
                TelephonyManager.NETWORK_TYPE_EVDO_0 -> networkType = "3G"
                TelephonyManager.NETWORK_TYPE_EVDO_A -> networkType = "3G"
                TelephonyManager.NETWORK_TYPE_GPRS -> networkType = "2G"
                TelephonyManager.NETWORK_TYPE_HSDPA -> networkType = "3G"
                TelephonyManager.NETWORK_TYPE_HSPA -> networkType = "3G"
                TelephonyManager.NETWORK_TYPE_HSUPA -> networkType = "3G"
                TelephonyManager.NETWORK_TYPE_UMTS -> networkType = "3G"

                TelephonyManager.NETWORK_TYPE_EHRPD -> networkType = "3G"
                TelephonyManager.NETWORK_TYPE_EVDO_B -> networkType = "3G"
                TelephonyManager.NETWORK_TYPE_HSPAP -> networkType = "3G"
                TelephonyManager.NETWORK_TYPE_IDEN -> networkType = "2G"
                TelephonyManager.NETWORK_TYPE_LTE -> networkType = "4G"

                TelephonyManager.NETWORK_TYPE_IWLAN -> networkType = "4G"
                TelephonyManager.NETWORK_TYPE_GSM -> networkType = "2G"
                TelephonyManager.NETWORK_TYPE_TD_SCDMA -> networkType = "3G"
                else -> networkType = "?G"
            }
        }

        return networkType
    }

    /**
     * Gathers every storage volume into LCStorageVolume records, then returns the first mounted
     * one that fits storageType. Any other storageType value, or no mounted match, yields null.
     */
    fun getStorageVolume(storageType: Int): LCStorageVolume? {
        val volumeList = mutableListOf<LCStorageVolume>()
        val storageManager = LCApplication.getInstance().applicationContext.getSystemService(Context.STORAGE_SERVICE) as StorageManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val volumes = storageManager.storageVolumes
            for (volume in volumes) {
                // The tree URI names a root of the external storage documents provider by document
                // id: "primary" for the built-in volume, otherwise the volume UUID, or an empty id
                // when the UUID is null.
                val uri = DocumentsContract.buildTreeDocumentUri(
                        "com.android.externalstorage.documents",
                        if (volume.isPrimary) "primary" else volume.uuid ?: ""
                )
                volumeList.add(
                        LCStorageVolume(
                                uri,
                                volume.uuid,
                                null,
                                volume.state,
                                volume.isRemovable,
                                volume.isPrimary
                        )
                )
            }
        } else {
            // Below API 24 there is no public storageVolumes list, so the hidden getVolumeList and
            // StorageVolume getters are reached by reflection. Any failure is printed and leaves
            // the list empty or partly filled, and matching then runs on whatever was collected.
            try {
                val storageVolumeClass = Class.forName("android.os.storage.StorageVolume")
                val getUuid = storageVolumeClass.getMethod("getUuid")
                val getState = storageVolumeClass.getMethod("getState")
                val getPath = storageVolumeClass.getMethod("getPath")
                val isPrimary = storageVolumeClass.getMethod("isPrimary")
                val isRemovable = storageVolumeClass.getMethod("isRemovable")
                val getVolumeList = storageManager.javaClass.getMethod("getVolumeList")

                getVolumeList.isAccessible = true

                val result = getVolumeList.invoke(storageManager)

                result?.let {
                    // getVolumeList is typed only as Object here, so its array is read through
                    // java.lang.reflect.Array.
                    val len = Array.getLength(it)
                    for (i in 0 until len) {
                        val volume = Array.get(it, i)
                        val uuid = getUuid.invoke(volume) as String?
                        val path = getPath.invoke(volume) as String
                        val state = getState.invoke(volume) as String
                        val removable = isRemovable.invoke(volume) as Boolean
                        val primary = isPrimary.invoke(volume) as Boolean

                        // Only this branch fills path; the API 24+ branch passes null for it.
                        val uri = DocumentsContract.buildTreeDocumentUri(
                                "com.android.externalstorage.documents",
                                if (primary) "primary" else uuid
                        )
                        volumeList.add(
                                LCStorageVolume(
                                        uri,
                                        uuid,
                                        path,
                                        state,
                                        removable,
                                        primary
                                )
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // storageType 1: primary storage, 2: removable storage
        for (volume in volumeList) {
            // Volumes are checked in the order the platform listed them, so with two mounted
            // removable cards the first one listed wins.
            when (storageType) {
                1 -> if (volume.state == Environment.MEDIA_MOUNTED && volume.isPrimary)
                    return volume
                2 -> if (volume.state == Environment.MEDIA_MOUNTED && volume.isRemovable)
                    return volume
            }
        }

        return null
    }

    /**
     * Returns true only when the global accessibility switch reads 1 and some colon-separated
     * entry of the enabled services list contains this app's package name. Matching uses contains,
     * so an entry "pkg/.Svc" matches package "pkg". A missing ACCESSIBILITY_ENABLED setting throws
     * SettingNotFoundException, which is printed and ends in false.
     */
    @JvmStatic
    fun isAccessibilityServiceEnabled(): Boolean {
        try {
            val accessibilityEnabled = Settings.Secure.getInt(
                LCApplication.getInstance().contentResolver,
                Settings.Secure.ACCESSIBILITY_ENABLED
            )

            if (accessibilityEnabled == 1) {
                val services = Settings.Secure.getString(
                    LCApplication.getInstance().contentResolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                )
                val splitter = services.split(":")
                for (info in splitter) {
                    if (info.contains(LCApplication.getInstance().packageName)) {
                        return true
                    }
                }
            }
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Returns true at once if the active network is connected, and ignoreVpn plays no part in that
     * check. Otherwise it scans all networks, and the first connected one found decides the
     * answer. With ignoreVpn set, that answer is false when the network is a VPN.
     */
    fun isNetworkConnected(ignoreVpn: Boolean): Boolean {

        try {
            val cm = LCApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var network = cm.activeNetworkInfo
            if (network != null && network.isConnected) {
                return true
            }

            val networkList = cm.allNetworks
            for (item in networkList) {
                network = cm.getNetworkInfo(item)
                if (network != null && network.isConnected) {
                    if (ignoreVpn) {
                        return network.type != ConnectivityManager.TYPE_VPN
                    }

                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    fun canDrawOverlays(): Boolean {
        // Below M, overlay permission is reported as granted without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(LCApplication.getInstance())
        }

        return true
    }

    /**
     * True only when a mounted removable volume exists and the device is below API 30. From API 30
     * on it reports false whatever the card state.
     */
    fun needsSdCardPermission(): Boolean {

        val volume = getStorageVolume(2)
        if (volume != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return true
            }
        }

        return false
    }

    /**
     * The flag is read through Analytics.get with a default of false. Because && stops early, the
     * accessibility settings are only consulted when the flag is true.
     */
    fun isSafeBrowsingSmsGuardEnabled(): Boolean {
        val enabled = Analytics.get(false, "SafeBrowsingSmsGuardEnable", "SafeBrowsingCategory") as Boolean
        return enabled && isAccessibilityServiceEnabled()
    }

    /** Whether the app may read [storageType]'s storage, as hasStoragePermission tells. */
    @JvmStatic
    fun isPermissionGranted(storageType: Int) = hasStoragePermission(storageType)

    /**
     * For primary storage (1), API 30+ needs all-files access, and API 29 accepts legacy external
     * storage or else a persisted tree grant on the mounted primary volume. Releases below 29
     * return true. For removable storage (2), the result can be true only below API 30, with a
     * mounted card that holds a persisted grant. Any other type returns true.
     */
    @JvmStatic
    fun hasStoragePermission(storageType: Int): Boolean {
        when (storageType) {
            1 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return Environment.isExternalStorageManager()
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    if (Environment.isExternalStorageLegacy()) {
                        return true
                    } else {
                        val volume = getStorageVolume(1)
                        return volume != null && hasPersistedUriPermission(volume.uri)
                    }
                }

                return true
            }

            2 -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    val volume = getStorageVolume(2)
                    if (volume != null && hasPersistedUriPermission(volume.uri)) {
                        return true
                    }
                }
            }

            else -> return true
        }

        return false
    }

    /**
     * Appends "%3A", an encoded colon, to the tree URI to form a prefix. For example,
     * ".../tree/primary" becomes ".../tree/primary%3A", so a grant on the volume root or on
     * ".../tree/primary%3ADCIM" both count.
     */
    fun hasPersistedUriPermission(volumeUri: Uri?): Boolean {
        val uri = Uri.parse("$volumeUri%3A").toString()
        for (info in LCApplication.getInstance().contentResolver.persistedUriPermissions) {
            if (info.uri.toString().startsWith(uri)) return true
        }
        return false
    }

    /**
     * Checks the usage-stats app op for this app's uid and package. Only MODE_ALLOWED counts, so
     * MODE_DEFAULT, which leaves the decision to the permission check, reports false here. A
     * missing package lookup is printed and yields false.
     */
    fun hasUsageStatsPermission(): Boolean {
        try {
            val packageInfo =
                LCApplication.getInstance().packageManager.getApplicationInfo(LCApplication.getInstance().packageName, 0)
            val appOpsManager =
                LCApplication.getInstance().getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            return appOpsManager.checkOpNoThrow(
                "android:get_usage_stats",
                packageInfo.uid,
                packageInfo.packageName
            ) == AppOpsManager.MODE_ALLOWED
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Reads what writeEncryptedString stored: it decrypts the app-private file through
     * CipherProvider.decryptCipher and reads one serialized object as a String. A missing file
     * returns null silently. Any other failure, such as content that does not decrypt or is not a
     * String, is printed and returns null.
     */
    fun readEncryptedString(fileName: String): String? {

        var inputStream: FileInputStream? = null
        var objectStream: ObjectInputStream? = null

        try {
            inputStream = LCApplication.getInstance().openFileInput(fileName)
            objectStream = ObjectInputStream(
                CipherInputStream(inputStream, CipherProvider.decryptCipher)
            )

            return objectStream.readObject() as String?
        } catch (e: FileNotFoundException) {
            // Ignore
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                inputStream?.close()
                objectStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return null
    }

    /**
     * Creates or truncates the app-private file and writes value as one serialized object,
     * encrypted through CipherProvider.encryptCipher. The object stream is closed before the file
     * stream because closing CipherOutputStream finishes the cipher and writes its last block,
     * which needs the file still open.
     */
    fun writeEncryptedString(fileName: String, value: String): Boolean {

        var success = false
        var outputStream: FileOutputStream? = null
        var objectStream: ObjectOutputStream? = null

        try {
            outputStream = LCApplication.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE)
            objectStream = ObjectOutputStream(
                CipherOutputStream(outputStream, CipherProvider.encryptCipher)
            )
            objectStream.writeObject(value)
            objectStream.flush()

            success = true
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                objectStream?.close()
                outputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return success
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, then closes both streams, so callers
     * cannot reuse either one. A null destination throws before anything is read, and I/O errors
     * during the copy are printed rather than thrown.
     */
    fun copyStream(inputStream: FileInputStream, outputStream: OutputStream?) {
        if (outputStream == null) {
            throw NullPointerException("Destination is null")
        }

        try {
            val bytes = ByteArray(1024)
            var count: Int

            while (inputStream.read(bytes).also { count = it } != -1) {
                outputStream.write(bytes, 0, count)
            }
            outputStream.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                outputStream.close()
                inputStream.close()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Holds one volume as built by getStorageVolume. uri is the document tree URI built from the
     * volume's id, path is set only by the pre-API 24 reflection branch, and state holds an
     * Environment media state such as MEDIA_MOUNTED.
     */
    data class LCStorageVolume(
        val uri: Uri?,
        val uuid: String?,
        val path: String?,
        val state: String,
        val isRemovable: Boolean,
        val isPrimary: Boolean,
    ) {
        override fun toString(): String {
            return "LCStorageVolume(uri=$uri, uuid=$uuid, path=$path, state=$state, isRemovable=$isRemovable, isPrimary=$isPrimary)"
        }
    }

    /** Opens the document tree picker at [volume] through [launcher], asking for a lasting grant. */
    fun requestPermissionForStorageVolume(volume: LCStorageVolume, launcher: ActivityResultLauncher<Intent>) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        // A grant made through this picker shows up in persistedUriPermissions, the list that
        // hasPersistedUriPermission scans, only after takePersistableUriPermission is called on
        // the returned URI.
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION
                or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
        )
        // EXTRA_INITIAL_URI is honoured from API 26. On older releases, or with a null uri, the
        // picker opens at its default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && volume.uri != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, volume.uri)
        }
        launcher.launch(intent)
    }
}
