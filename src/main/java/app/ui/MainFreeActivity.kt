/*
 * Runs the main screen. onCreate inflates the layout, installs the toolbar and adds HomeFragment
 * on a fresh start. Back presses go first to each AppFragment, then pop the back stack, and at the
 * root need a second press within two seconds to exit. The options menu opens the about dialog or
 * the app's store listing.
 */
package app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.dialog.AppDialogs
import com.ralsavo.sd3prj.premium.databinding.ViewMainFreeBinding
import com.ralsavo.sd3prj.premium.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainFreeActivity : DialogHostActivity() {
    /**
     * Set by a first back press at the root and cleared 2000 ms later. A press while it is true
     * closes the activity.
     */
    private var exitPending = false
    lateinit var binding: ViewMainFreeBinding

    override fun onBackPressed() {
        for (f in supportFragmentManager.fragments) {
            if (f !is AppFragment) {
                continue
            }
            // The first AppFragment that handles the press consumes it, and fragments after it are
            // not asked.
            val handled = f.isBackHandled()
            if (handled) {
                return
            }
        }

        // HomeFragment is not counted, so zero means nothing sits above it.
        if (supportFragmentManager.backStackEntryCount == 0) {
            if (exitPending) {
                super.onBackPressed()
            } else {
                exitPending = true
                Toast.makeText(this, R.string.app_exit, Toast.LENGTH_LONG).show()
                // The reset runs on lifecycleScope, so it is cancelled if the activity is
                // destroyed before the delay ends.
                lifecycleScope.launch(Dispatchers.IO) {
                    delay(2000)
                    exitPending = false
                }
            }
        } else {
            supportFragmentManager.popBackStack()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.view_main_free, null, false)
        binding = ViewMainFreeBinding.bind(root)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        val toolbar = supportActionBar
        if (toolbar != null) {
            toolbar.show()
            toolbar.setDisplayHomeAsUpEnabled(false)
            toolbar.setDisplayShowHomeEnabled(false)
        }

        // HomeFragment is added without addToBackStack, so it is not counted in the back stack and
        // popBackStack never removes it.
        // Recreated (e.g. rotated), the restored HomeFragment is already there.
        if (savedInstanceState != null) return
        if (supportFragmentManager.backStackEntryCount == 0) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fl_content, HomeFragment(), HomeFragment::class.java.name)
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main_free, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_about -> {
                AppDialogs.showAboutDialog(this)
            }
            R.id.action_rate -> {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The market scheme is tried first, and it addresses the listing by this app's
                    // own package name.
                    intent.data = Uri.parse("market://details?id=" + getPackageName())
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // When no app handles the market scheme, the same listing is opened through
                    // its web address.
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                }
            }
        }

        // Returning true for every item, matched or not, means the superclass never sees a menu
        // selection.
        return true
    }
}
