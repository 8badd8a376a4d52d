/*
 * Lock screen shown over a blocked package, which unlocks only when the typed password equals the
 * encrypted value stored under "SPData". A correct password records the package through Analytics
 * and closes the screen. A wrong one shows an error and, once per resume, starts a coroutine that
 * either runs TakePictureCoroutine or stores an AppLockRecord in the app database. onCreate binds
 * the front camera asynchronously, so picture taking is enabled only after that binding succeeds.
 * The back key sends the user to the home screen, and the screen finishes whenever it stops.
 */
package com.ralsavo.sd3prj.security.view

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.database.AppLockDao
import com.ralsavo.sd3prj.premium.databinding.ViewAppLockBlockBinding
import app.dialog.DeviceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logger.Logger
import util.Analytics
import app.ui.DialogHostActivity
import app.ui.TakePictureCoroutine

class AppLockBlockActivity : DialogHostActivity(), View.OnClickListener {
    private lateinit var binding: ViewAppLockBlockBinding
    /**
     * Stays null until the camera listener binds an ImageCapture use case; it is never cleared
     * afterwards.
     */
    var cameraController: ImageCapture? = null

    /**
     * Set on the first wrong attempt and reset only in onResume, so three wrong tries in one
     * resume still launch a single coroutine.
     */
    private var unlockInProgress: Boolean = false
    /**
     * Written on the main executor by the camera listener, so wrong attempts made before binding
     * finishes skip the picture path.
     */
    private var pictureEnabled: Boolean = false

    /**
     * Assigned only from a non-empty "packageName" extra; onClick reads it, so the launching
     * intent must carry that extra before the button is pressed.
     */
    lateinit var blockPackageName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val inflater = layoutInflater
        val rootView = inflater.inflate(R.layout.view_app_lock_block, null, false)

        binding = ViewAppLockBlockBinding.bind(rootView)

        setContentView(rootView)

        val intent = intent
        if (intent != null) {
            val pkg = intent.getStringExtra("packageName")
            if (!pkg.isNullOrEmpty()) {
                blockPackageName = intent.getStringExtra("packageName")!!
            }
        }
        binding.unlockButton.setOnClickListener(this)
        binding.hideView.visibility = View.VISIBLE

        // bind the front camera so a picture can be taken after a wrong password
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main thread once the provider future completes; any exception
        // during binding leaves pictureEnabled false.
        cameraProviderFuture.addListener(
            {
                try {
                    val cameraProvider = cameraProviderFuture.get()
                    val preview = Preview.Builder().build()
                    preview.setSurfaceProvider(binding.viewPicture.surfaceProvider)
                    val imageCapture = ImageCapture.Builder().build()
                    // Binding to this activity's lifecycle lets CameraX start and stop the preview
                    // and capture with the screen.
                    cameraProvider.bindToLifecycle(
                        this,
                        CameraSelector.DEFAULT_FRONT_CAMERA,
                        preview,
                        imageCapture
                    )
                    cameraController = imageCapture
                    pictureEnabled = true
                } catch (ex: Exception) {
                    // camera not available, pictures stay disabled
                }
            }, ContextCompat.getMainExecutor(this)
        )
    }

    override fun onClick(v: View) {
        val password = binding.passwordInput.text.toString()
        val savePwd = DeviceUtils.readEncryptedString("SPData")
        // An empty entry is rejected before it is compared with the stored value.
        if (!password.isEmpty() && password == savePwd) {
            // correct password
            Analytics.put(
                blockPackageName,
                "PrivacyManagerAppLockPassPkg",
                "PrivacyManagerCategory"
            )
            finish()
        } else {
            binding.passwordInput.error =
                getString(R.string.app_security_password_incorrect)
            // A non-empty name is always the case once the field is assigned, because onCreate
            // sets it only from a non-empty extra.
            val lockedPackageName: String = blockPackageName
            if (lockedPackageName.length > 0) {
                if (unlockInProgress) {
                    return
                }
                unlockInProgress = true

                lifecycleScope.launch(Dispatchers.Main) {
                    // The picture path runs only when the camera is bound and the Boolean flag
                    // read through Analytics.get is true.
                    if (pictureEnabled && Analytics.get(
                            false,
                            "PrivacyManagerAppLockPicture",
                            "PrivacyManagerCategory"
                        ) as Boolean
                    ) {
                        try {
                            withContext(Dispatchers.IO) {
                                TakePictureCoroutine(this@AppLockBlockActivity)
                                    .run()
                            }
                            // A successful picture ends the coroutine here, so no AppLockRecord is
                            // written for this attempt. A failure is logged and falls through to
                            // the database insert.
                            return@launch
                        } catch (ex: Exception) {
                            Logger.error(
                                ex.message
                                    .toString() + "Error: Take picture fail + "
                            )
                        }
                    }

                    // The database insert runs on the IO dispatcher, keeping it off the main
                    // thread.
                    withContext(Dispatchers.IO) {
                        // insert log into database
                        val record = AppLockDao.AppLockRecord(
                            blockPackageName,
                            null,
                            System.currentTimeMillis()
                        )
                        Logger.debug(record.toString())

                        LCApplication.getInstance()
                            .database
                            .appLockDao()
                            .insert(record)
                    }
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the initial back press is handled, with repeatCount 0; it opens the home screen
        // instead of returning to the locked app.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.repeatCount == 0) {
            val i = Intent()
            i.action = Intent.ACTION_MAIN
            i.addCategory(Intent.CATEGORY_HOME)
            this.startActivity(i)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        unlockInProgress = false
    }

    override fun onStop() {
        super.onStop()
        // Finishing on stop means a later lock needs a new launch, not a resume of this instance.
        finish()
    }

    companion object {
        const val INITIAL_STATE = 0
    }
}
