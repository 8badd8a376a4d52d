package app.ui

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import antivirus.background.AvScanSummaryTypeToken
import antivirus.database.AvScanEngine
import com.ralsavo.sd3prj.premium.BuildConfig
import com.ralsavo.sd3prj.premium.databinding.ViewAvScanMainBinding
import kotlinx.coroutines.launch
import java.lang.reflect.Type
import notification.cancelNotification
import util.Analytics

/**
 * The antivirus home: the scan card, the last scan's summary, the signature version, and the ways
 * to the results, the settings and the statistics page. DoNormalScanCoroutine is its scan,
 * UpdateSummaryCoroutine fills its summary, HomeCardClickAction handles its cards.
 */
class HomeFragment : AppFragment() {
    lateinit var binding: ViewAvScanMainBinding

    val avScanEngineExt: AvScanEngine by lazy { AvScanEngine.getInstance(requireContext()) }

    // The stored AntivirusScanSummary is read and written with this type.
    val summaryType: Type = AvScanSummaryTypeToken().type
    val itemType: Type = summaryType

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ViewAvScanMainBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        for (card in listOf(binding.clScan, binding.clSummary, binding.bSettings, binding.bStatistics)) {
            card.setOnClickListener { HomeCardClickAction(it, this).invoke() }
        }
        // The button starts the scan as its card does.
        binding.scanButton.setOnClickListener { HomeCardClickAction(binding.clScan, this).invoke() }
        // The statistics page is the carrier's.
        binding.bStatistics.visibility = if (BuildConfig.FLAVOR == "fet") View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            UpdateSummaryCoroutine(this@HomeFragment).run()
        }
    }
}

/**
 * After a scan that found nothing: forgets the reported files and the last scheduled scan's notice.
 */
fun cleanupScanResults(activity: Activity) {
    Analytics.remove("AntivirusScanReport", "AntivirusCategory")
    cancelNotification(activity, 101203)
}
