/*
 * Lists the files and folders of one storage volume, lets the user walk down into folders and back
 * up, and switches a tapped file between plain and encrypted form. onResume works out the volume's
 * root and stores it in storagePath and currentPath. On Android 10 without legacy storage the root
 * is a tree-document URI string; otherwise it is a filesystem path. Folder taps and Back change
 * currentPath and rescan, with the scan and the per-file work running on the IO dispatcher in
 * helpers outside the class. processStream sets the file layout, and FillingInputStream makes its
 * chunk reads line up between encrypting and decrypting.
 */
package app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.dialog.DeviceUtils
import app.dialog.DialogClickListener
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.premium.databinding.ViewEncryptionBrowserBinding
import com.ralsavo.sd3prj.premium.databinding.ViewEncryptionBrowserItemBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logger.Logger
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.URLDecoder

class EncryptionBrowserFragment : AppFragment() {
    companion object {
        const val DEFAULT_INDEX = 0
    }

    /**
     * Set in onViewCreated. Code outside the class reaches it through the extension property
     * below, which reads it back from the RecyclerView.
     */
    private lateinit var contentAdapter: ContentAdapter
    /**
     * Non-null only between onCreateView and onDestroyView; every binding!! below assumes it runs
     * inside that window.
     */
    private var binding: ViewEncryptionBrowserBinding? = null
    private lateinit var storageType: StorageType
    /**
     * Root of the volume and the top limit for Back; stays null until onResume or the picker
     * result finds both permission and a volume.
     */
    private var storagePath: String? = null
    /**
     * Folder being listed, in the same form as storagePath (tree URI string or absolute path).
     */
    var currentPath: String? = null

    data class FileData(
        val path: String,
        val name: String,
        val type: Int,
        val isEncrypted: Boolean
    ) : Comparable<FileData> {
        /**
         * Folders sort before files, then names sort case-sensitively. Example: a folder "b"
         * against a file "a" gives -1, so the folder comes first.
         */
        override fun compareTo(other: FileData): Int {
            return if (type != FileSearchCacheManager.ItemType.DIRECTORY && other.type == FileSearchCacheManager.ItemType.DIRECTORY) {
                1
            } else if (type == FileSearchCacheManager.ItemType.DIRECTORY && other.type != FileSearchCacheManager.ItemType.DIRECTORY) {
                -1
            } else {
                // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                name.compareTo(other.name)
            }
        }
    }

    interface ItemClickListener {
        fun onItemClick(binding: ViewEncryptionBrowserItemBinding, index: Int, data: FileData)
    }

    inner class ContentAdapter(private val listener: ItemClickListener) :
        RecyclerView.Adapter<ContentAdapter.ViewHolder>() {
        /**
         * Rows are addressed by index: the tap handler replaces entries in place, so list order
         * must match adapter positions.
         */
        val fileDataList = ArrayList<FileData>()
        val items get() = fileDataList

        inner class ViewHolder(val binding: ViewEncryptionBrowserItemBinding) :
            RecyclerView.ViewHolder(binding.root) {
            init {
                binding.root.setOnClickListener {
                    // The position is NO_POSITION (-1) while the holder is being removed or laid
                    // out again; reading fileDataList[-1] would throw.
                    if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    listener.onItemClick(binding, bindingAdapterPosition, fileDataList[bindingAdapterPosition])
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Uses the outer fragment's context, which is reachable because this is an inner
            // class.
            val view =
                LayoutInflater.from(requireContext())
                    .inflate(R.layout.view_encryption_browser_item, parent, false)
            val binding = ViewEncryptionBrowserItemBinding.bind(view)
            return ViewHolder(binding)
        }

        override fun getItemCount(): Int = fileDataList.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = fileDataList[position]
            holder.binding.ivLogo.setImageResource(
                if (item.type == FileSearchCacheManager.ItemType.DIRECTORY) {
                    R.drawable.ic_folder
                } else {
                    R.drawable.ic_file
                },
            )
            holder.binding.tvTitle.text = item.name
            // Folders get no status icon; files show a lock when encrypted and an unlock
            // otherwise.
            holder.binding.ivStatus.visibility =
                if (item.type == FileSearchCacheManager.ItemType.DIRECTORY) View.GONE else View.VISIBLE
            holder.binding.ivStatus.setImageResource(
                if (item.isEncrypted) {
                    R.drawable.ic_lock
                } else {
                    R.drawable.ic_unlock
                },
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument falls back to PHONE; a string that names no StorageType makes valueOf
        // throw.
        storageType = StorageType.valueOf(
            arguments?.getString("storageType", StorageType.PHONE.name) ?: StorageType.PHONE.name
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = ViewEncryptionBrowserBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.binding = null
    }

    override fun onResume() {
        super.onResume()
        // Both checks must pass before a root is taken; otherwise the hint is shown and
        // storagePath keeps its earlier value.
        if (
            DeviceUtils.hasStoragePermission(storageType) &&
            DeviceUtils.getStorageVolume(storageType) != null
        ) {
            binding!!.tvHint.visibility = View.GONE
            storagePath = when (storageType) {
                StorageType.PHONE -> {
                    // True only on API 29 with scoped storage (Q up to, but not including, R).
                    // There the root is the volume URI plus "%3A", a percent-encoded colon, which
                    // isBackHandled later recognises as the top of the tree.
                    if (
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        !Environment.isExternalStorageLegacy() &&
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                    ) {
                        val volume = DeviceUtils.getStorageVolume(storageType)!!
                        "${volume.uri}%3A"
                    } else {
                        Environment.getExternalStorageDirectory().absolutePath
                    }
                }
                StorageType.SD_CARD -> {
                    if (
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        !Environment.isExternalStorageLegacy() &&
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                    ) {
                        val volume = DeviceUtils.getStorageVolume(storageType)!!
                        "${volume.uri}%3A"
                    } else {
                        DeviceUtils.getStorageVolume(storageType)!!.path
                    }
                }
            }
        } else {
            binding!!.tvHint.visibility = View.VISIBLE
        }
        // Each resume resets currentPath to the root, so coming back to the screen starts at the
        // top again.
        if (!storagePath.isNullOrEmpty()) {
            currentPath = storagePath
            // The spinner is shown on Main, and scanFiles suspends until the IO work ends, so
            // hiding it happens only after the scan.
            lifecycleScope.launch(Dispatchers.Main) {
                setLoading(true)
                scanFiles()
                setLoading(false)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Hides the indeterminate spinner whenever the screen stops.
        setLoading(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        contentAdapter = ContentAdapter(object : ItemClickListener {
            override fun onItemClick(
                binding: ViewEncryptionBrowserItemBinding,
                index: Int,
                data: FileData
            ) {
                Logger.d("[$index][$data]")
                // A folder tap moves currentPath into that folder and lists it.
                if (data.type == FileSearchCacheManager.ItemType.DIRECTORY) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        setLoading(true)
                        currentPath = data.path
                        scanFiles()
                        setLoading(false)
                    }
                } else {
                    // A file tap runs EncryptDataCoroutine on IO. A non-null result replaces the
                    // row at the tapped index. A null result shows a toast whose text depends on
                    // whether the file was encrypted before the tap.
                    lifecycleScope.launch(Dispatchers.Main) {
                        // The bar shows at 0 and is hidden when setProgressValue reaches 100.
                        setProgressValue(0)
                        val newFileData = withContext(Dispatchers.IO) {
                            EncryptDataCoroutine(data, this@EncryptionBrowserFragment)
                        }
                        setProgressValue(100)
                        if (newFileData != null) {
                            contentAdapter.fileDataList[index] = newFileData
                            // Rebinds only the changed row, so its lock icon updates.
                            contentAdapter.notifyItemRangeChanged(index, 1, null)
                        } else {
                            Toast.makeText(
                                requireActivity(),
                                if (data.isEncrypted) {
                                    R.string.privacymanager_fileencryption_decryption_failed
                                } else {
                                    R.string.privacymanager_fileencryption_encryption_failed
                                },
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                }
            }
        })
        binding!!.recyclerView.adapter = contentAdapter
        binding!!.tvHint.text = "${getString(R.string.app_issue_permission)}...${getString(R.string.general_details)}"
        // Tapping the hint hands this fragment to DialogClickListener.
        binding!!.tvHint.setOnClickListener(
            DialogClickListener(2, this@EncryptionBrowserFragment),
        )
    }

    /**
     * The SD-card hint's answer (its only button is the positive one): the tree picker at this
     * tab's volume, or a plain one when the volume is not mounted.
     */
    fun openDocumentTree(which: Any? = AlertDialog.BUTTON_POSITIVE) {
        // Only the positive button acts. The default argument lets callers open the picker without
        // passing a button.
        when (which) {
            AlertDialog.BUTTON_POSITIVE -> {
                // With a known volume, DeviceUtils makes the access request through filePicker.
                // Otherwise a plain tree picker is launched, asking for read, write, persistable
                // and prefix grants.
                if (DeviceUtils.getStorageVolume(storageType) != null) {
                    DeviceUtils.requestPermissionForStorageVolume(
                        DeviceUtils.getStorageVolume(storageType)!!,
                        filePicker
                    )
                } else {
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    intent.addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                            or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                    )
                    filePicker.launch(intent)
                }
            }
            else -> {}
        }
    }

    /**
     * Registered in a property initializer, so registration happens while the fragment is
     * constructed, which registerForActivityResult requires.
     */
    private val filePicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        Logger.d("result = $result")
        // Acts only on RESULT_OK with a returned URI; cancelling leaves everything unchanged.
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            result.data?.data?.let { uri ->
                val takeFlags =
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                // Makes the read/write grant outlast the process. This call throws
                // SecurityException if the grant was not persistable.
                requireActivity().contentResolver.takePersistableUriPermission(
                    uri, takeFlags
                )
                // Recomputes storagePath exactly as onResume does, now that the permission may
                // exist.
                if (
                    DeviceUtils.hasStoragePermission(storageType) &&
                    DeviceUtils.getStorageVolume(storageType) != null
                ) {
                    binding!!.tvHint.visibility = View.GONE
                    storagePath = when (storageType) {
                        StorageType.PHONE -> {
                            if (
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                                !Environment.isExternalStorageLegacy() &&
                                (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                            ) {
                                val volume = DeviceUtils.getStorageVolume(storageType)!!
                                "${volume.uri}%3A"
                            } else {
                                Environment.getExternalStorageDirectory().absolutePath
                            }
                        }
                        StorageType.SD_CARD -> {
                            if (
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                                !Environment.isExternalStorageLegacy() &&
                                (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                            ) {
                                val volume = DeviceUtils.getStorageVolume(storageType)!!
                                "${volume.uri}%3A"
                            } else {
                                DeviceUtils.getStorageVolume(storageType)!!.path
                            }
                        }
                    }
                }
            }
        }
    }

    override fun isBackHandled(): Boolean {
        Logger.d("${currentPath}onBackPressed = ")
        // Back is consumed only below the root. With no path, or at storagePath itself, it returns
        // false and the host handles Back.
        if (!currentPath.isNullOrEmpty() && currentPath != storagePath) {
            // Same API 29 scoped-storage case as onResume; a tree URI is not cut as a string, so
            // the parent is found by walking documents.
            val path = if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !Environment.isExternalStorageLegacy() &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            ) {
                var document = DocumentFile.fromTreeUri(requireContext(), Uri.parse(currentPath))
                // Decoding turns percent escapes such as "%3A" and "%2F" into ":" and "/".
                // Example: a path decoding to "…:DCIM/Camera" keeps "DCIM/Camera" after the last
                // colon and splits it into "DCIM" and "Camera".
                var decodedPath = URLDecoder.decode(currentPath, Charsets.UTF_8.toString())
                // Already at the root of the tree
                if (decodedPath.endsWith(":")) return false
                decodedPath =
                    decodedPath.substring(decodedPath.lastIndexOf(":") + 1)
                // Each findFile steps one level down. If a name is not found, document turns null
                // and so does the new currentPath.
                decodedPath.split("/").forEach { path ->
                    document = document?.findFile(path)
                }
                // The walk ends on the current folder; Back shows its parent.
                document = document?.parentFile
                document?.uri?.toString()
            } else {
                // For a filesystem path the parent is File.parentFile; "/DCIM/Camera" gives
                // "/DCIM".
                var file = File(currentPath!!)
                file.parentFile?.absolutePath
            }
            currentPath = path
            lifecycleScope.launch(Dispatchers.Main) {
                setLoading(true)
                scanFiles()
                setLoading(false)
            }
            // Returns at once; the listing of the new folder finishes later.
            return true
        }
        return false
    }

    private fun setLoading(v: Boolean) {
        binding!!.progressBar.visibility = if (v) View.VISIBLE else View.GONE
    }

    /**
     * Any value other than 100 shows the bar at that progress; 100 hides it.
     */
    fun setProgressValue(v: Int) {
        binding!!.progressHorizontal.visibility =
            if (v == 100) View.GONE else View.VISIBLE
        binding!!.progressHorizontal.progress = v
    }

    private suspend fun scanFiles() {
        // Suspends the caller until EncryptionBrowserDataLoad returns on the IO dispatcher.
        withContext(Dispatchers.IO) { EncryptionBrowserDataLoad(this@EncryptionBrowserFragment) }
    }

    /**
     * Reads 8 bytes and compares the first 7 with the header text. A null stream or fewer than 8
     * bytes gives false, and use closes the stream in every case.
     */
    fun hasEncryptionHeader(inputStream: InputStream?): Boolean {
        return inputStream?.use {
            val header = ByteArray(8)
            if (it.read(header, 0, 8) == 8) {
                String(header, 0, 7) == "RalsaVo"
            } else false
        } ?: false
    }

    // Encrypted layout: "RalsaVo" header, then the key, then the XOR-ed content
    suspend fun processStream(
        fileInputStream: InputStream,
        fileOutputStream: OutputStream,
        isEncode: Boolean
    ): Boolean {
        @Suppress("NAME_SHADOWING")
        val fileInputStream: InputStream = FillingInputStream(fileInputStream)
        // Without a stored key, returns false before anything is written.
        val key = DeviceUtils.readEncryptedString("SPData")?.toByteArray() ?: return false
        val header = "RalsaVo".toByteArray()
        // Encoding writes the header and key ahead of the content, so with an n-byte key the
        // output is 7 + n bytes longer. Decoding requires both to match byte for byte; otherwise
        // it closes both streams and fails.
        if (isEncode) {
            fileOutputStream.write(header)
            fileOutputStream.write(key)
        } else {
            val checkHeader = ByteArray(header.size)
            if (fileInputStream.read(checkHeader) != header.size ||
                !checkHeader.contentEquals(header)
            ) {
                fileOutputStream.close()
                fileInputStream.close()
                return false
            }
            val checkKey = ByteArray(key.size)
            if (fileInputStream.read(checkKey) != key.size ||
                !checkKey.contentEquals(key)
            ) {
                fileOutputStream.close()
                fileInputStream.close()
                return false
            }
        }
        try {
            var globalReadSize = 0
            // Remaining bytes as estimated by available(), taken after the header and key are
            // consumed; used only as the progress total.
            val totalSize = fileInputStream.available()
            var readLen: Int
            val byte = ByteArray(4096)
            while (fileInputStream.read(byte).also { readLen = it } != -1) {
                // The key starts over for every chunk read
                // (reads fill the buffer, so encrypting and decrypting cut the same chunks)
                var keyIndex = 0
                // Cycles the key over the bytes read. Example: a 3-byte key and readLen 5 use key
                // indices 0,1,2,0,1. XOR-ing twice restores the byte, so the same loop both
                // encrypts and decrypts.
                for (i in byte.indices) {
                    if (i == readLen) break
                    if (keyIndex == key.size) keyIndex = 0
                    byte[i] = (byte[i].toInt() xor key[keyIndex++].toInt()).toByte()
                }
                // Counts content bytes only, matching totalSize.
                globalReadSize += readLen
                fileOutputStream.write(byte, 0, readLen)
                // After each chunk, passes the bytes done so far and the total to
                // WriteFileProgressCoroutine on the Main dispatcher.
                withContext(Dispatchers.Main) {
                    WriteFileProgressCoroutine(
                        this@EncryptionBrowserFragment,
                        globalReadSize,
                        totalSize
                    )
                        .invoke()
                }
            }
            fileOutputStream.flush()
        } finally {
            fileOutputStream.close()
            fileInputStream.close()
        }
        return true
    }
}

/** The screen's views, for the helpers outside the fragment; valid while its view exists. */
val EncryptionBrowserFragment.binding: ViewEncryptionBrowserBinding
    get() = ViewEncryptionBrowserBinding.bind(requireView())

/** The list's adapter, for the helpers outside the fragment. */
val EncryptionBrowserFragment.contentAdapter: EncryptionBrowserFragment.ContentAdapter
    get() = binding.recyclerView.adapter as EncryptionBrowserFragment.ContentAdapter

/** Hands on [source] with each read filling its buffer, short only at the end of the stream. */
private class FillingInputStream(source: InputStream) : java.io.FilterInputStream(source) {
    /**
     * Repeats reads until len bytes arrive or the source ends. Example: a source giving 1000 and
     * then 3096 bytes yields one 4096-byte read.
     */
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        var total = 0
        while (total < len) {
            val n = super.read(b, off + total, len - total)
            if (n == -1) break
            total += n
        }
        // Returns -1 only when nothing was read for a non-empty request; a zero-length request
        // returns 0, as InputStream does.
        return if (total == 0 && len > 0) -1 else total
    }
}
