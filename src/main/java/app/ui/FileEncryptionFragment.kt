/*
 * Gates entry to StorageTabsFragment behind storage access. A button click passes the host
 * activity's service checks and then runs ShowSettingsAction, while requestStoragePermission works
 * through runtime permissions and then the extra access each Android version needs. The four
 * result launchers are registered as fields during construction, since the Activity Result API
 * requires registration before the fragment starts. Each callback either opens the storage tabs
 * once access is confirmed or shows a dialog that launches the next system screen.
 */
package app.ui

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.callback.ForwardingCallback
import app.dialog.AppDialogs
import app.dialog.DeviceUtils
import app.license.License.ServiceType
import androidx.core.content.ContextCompat
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.premium.databinding.FragmentEncryptionBinding

class FileEncryptionFragment : AppFragment(), View.OnClickListener {

  private var binding: FragmentEncryptionBinding? = null
  // From API 33 these are never granted, so none is asked for; all-files access opens the storage.
  private val storagePermissions: Array<String> = arrayOf(
      Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
  )
      .takeIf { Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU } ?: arrayOf()
  /**
   * Continues only if the first storage permission is now granted, then repeats the final steps of
   * requestStoragePermission. It is launched only from inside that method's loop, so the array is
   * non-empty whenever this runs.
   */
  private val storagePermissionLauncher: ActivityResultLauncher<Array<String>> =
      registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (ContextCompat.checkSelfPermission(requireContext(), storagePermissions[0]) == PackageManager.PERMISSION_GRANTED) {
          if (DeviceUtils.hasStoragePermission(1)) {
            replaceFragment(StorageTabsFragment(), true);
          } else {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
              AppDialogs.showMessageResDialog(
                  requireActivity(), R.string.antivirus_scan_storage_default_hint, false
              ) {
                documentTreeLauncher.launch(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
              }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
              AppDialogs.showMessageResDialog(
                  requireActivity(), R.string.app_issue_permission, false
              ) {
                val uri: Uri =
                    Uri.fromParts("package", requireContext().packageName, null)
                allFilesLauncher.launch(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri))
              }
            }
          }
        }
      }
  /**
   * Return from the app details page goes to PermissionGrantCallback with code 12.
   */
  private val settingsLauncher: ActivityResultLauncher<Intent> =
      registerForActivityResult(ActivityResultContracts.StartActivityForResult(), PermissionGrantCallback(this, 12))
  /**
   * The document-tree picker used on API 29 hands its result to ForwardingCallback with code 13.
   */
  private val documentTreeLauncher: ActivityResultLauncher<Intent> =
      registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ForwardingCallback(13, this))
  private val allFilesLauncher: ActivityResultLauncher<Intent> =
      registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.getResultCode() == Activity.RESULT_OK) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
              AppDialogs.showMessageResDialog(
                  requireActivity(), R.string.app_issue_permission, false
              ) {
                val uri: Uri =
                    Uri.fromParts("package", requireContext().packageName, null)
                allFilesLauncher.launch(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri))
              }
            } else {
              replaceFragment(StorageTabsFragment(), true)
            }
          }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
          // The settings screen reports a cancelled result even when access was given
          replaceFragment(StorageTabsFragment(), true)
        }
      }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val binding: FragmentEncryptionBinding =
        FragmentEncryptionBinding.inflate(inflater, container, false);
    // onDestroyView clears this field so the fragment does not keep a destroyed view hierarchy.
    this.binding = binding;
    return binding.getRoot();
  }

  override fun onDestroyView() {
    super.onDestroyView()
    binding = null
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // onCreateView has already set binding, so !! holds here.
    binding!!.button.setOnClickListener(this)
  }

  fun requestStoragePermission() {
    // Acts on the first missing permission, then returns, and the launcher callbacks carry the
    // flow on. On API 33 the array is empty, so the loop is skipped.
    for (storePermission: String in storagePermissions) {
      if (ContextCompat.checkSelfPermission(requireContext(), storePermission) != PackageManager.PERMISSION_GRANTED) {
        // True after an earlier denial, so instead of prompting again the user sees a message, and
        // the positive button opens the app details settings.
        if (shouldShowRequestPermissionRationale(storagePermissions[0])) {
          AppDialogs.showMessageDialog(
              requireActivity(),
              getString(R.string.app_permission_request, getString(R.string.app_permission_storage)),
              true
          ) { result ->
            if (result[0] == DialogInterface.BUTTON_POSITIVE) {
              settingsLauncher.launch(
                  Intent(
                      Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                      Uri.fromParts("package", requireContext().packageName, null)
                  )
              )
            }
          }
        } else {
          storagePermissionLauncher.launch(storagePermissions)
        }
        return
      }
    }
    // All runtime permissions are held. If DeviceUtils.hasStoragePermission(1) passes, the tabs
    // open. Otherwise API 29 asks for a document tree and API 30 and above ask for all-files
    // access, while older versions do nothing more.
    if (DeviceUtils.hasStoragePermission(1)) {
      replaceFragment(StorageTabsFragment(), true);
    } else {
      if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
        AppDialogs.showMessageResDialog(
            requireActivity(), R.string.antivirus_scan_storage_default_hint, false
        ) {
          documentTreeLauncher.launch(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
        }
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        AppDialogs.showMessageResDialog(
            requireActivity(), R.string.app_issue_permission, false
        ) {
          val uri: Uri =
              Uri.fromParts(
                  "package",
                  requireContext().packageName,
                  null
              )
          allFilesLauncher
              .launch(
                  Intent(
                      Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                      uri
                  )
              )
        }
      }
    }
  }

  /**
   * The host must be a DialogHostActivity or the cast throws; ShowSettingsAction runs only inside
   * the runCallback and onServiceReady(FILE_ENCRYPTION) callbacks.
   */
  override fun onClick(v: View) {
    (requireActivity() as DialogHostActivity).runCallback {
      (requireActivity() as DialogHostActivity).onServiceReady(
          ServiceType.FILE_ENCRYPTION
      ) {
        ShowSettingsAction(this@FileEncryptionFragment)()
      }
    }
  }

}
