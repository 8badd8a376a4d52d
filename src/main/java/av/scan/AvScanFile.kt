package av.scan

/**
 * The description of the scanned file.
 *
 * This class provides a type to help determine if the file being scanned is a regular file
 * or an application.
 *
 * This class is [Comparable] based on file type, where package info is the highest priority;
 * files of the same type are compared by app name for package info and by file name otherwise.
 *
 * @property fileType The type of file being added
 * @property appName The application name
 * @property fileName The file name
 */
class AvScanFile
internal constructor(
    val fileType: FileType,
    val fileName: String,
    val packageName: String,
    val appName: String?,
    val version: String?,
    val path: String,
    val source: String,
    val sha1: String?,
    val dexSha1: String?,
    val sigSha1: String?,
    val size:Long,
    val lastModified:Long
) : Comparable<AvScanFile> {

    enum class FileType {
        PACKAGE_INFO, FILE, DOCUMENT_FILE
    }

    /**
     * A basic string comparison
     */
    override fun compareTo(other: AvScanFile): Int {
        return if (fileType == other.fileType) {
            if (fileType == FileType.PACKAGE_INFO) {
                // Throws if either PACKAGE_INFO entry has a null appName.
                appName!!.compareTo(other.appName!!)
            } else {
                fileName.compareTo(other.fileName)
            }
        } else {
            // PACKAGE_INFO entries sort ahead of every other file type.
            if (fileType == FileType.PACKAGE_INFO) -1 else 1
        }
    }

    // Equality and hashCode use path only, so entries with the same path are equal even if other
    // fields differ.
    override fun equals(other: Any?): Boolean {
        if(other is AvScanFile) {
            return other.path == this.path
        } else {
            return false
        }
    }

    override fun hashCode(): Int {
        return path.hashCode()
    }

    override fun toString(): String {
        return "AvScanFile(fileType=$fileType, fileName=$fileName, packageName=$packageName, appName=$appName, version=$version, path=$path, source=$source, sha1=$sha1, dexSha1=$dexSha1, sigSha1=$sigSha1, size=$size, lastModified=$lastModified)"
    }
}
