/*
 * Hosts a tabbed pager of EncryptionBrowserFragment pages: one for internal storage, and one for
 * external storage when DeviceUtils.needsSdCardPermission() is true. onCreateView builds the
 * binding, and onViewCreated fills the paired tabTitles and fragments lists. StoragePagerAdapter
 * serves pages by position from those lists. Each page reads its storage from a "storageType"
 * argument.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.callback.ForwardingCallback
import app.dialog.DeviceUtils
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.premium.databinding.ViewEncryptionHostBinding
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class StorageTabsFragment : AppFragment() {
    private var binding: ViewEncryptionHostBinding? = null

    private lateinit var viewPagerAdapter: StoragePagerAdapter

    /**
     * Filled in pairs with fragments, so index i of each list belongs to the same page.
     */
    val tabTitles = mutableListOf<String>()
    val fragments = mutableListOf<AppFragment>()

    companion object {
        const val START_INDEX = 0
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.view_encryption_host, container, false)

        val tabLayout = view.findViewById<TabLayout>(R.id.tab_layout)
        val viewPager = view.findViewById<ViewPager2>(R.id.view_pager)

        // Fails fast with the resource name of a missing view, and checks the tab layout first.
        if (tabLayout == null || viewPager == null) {
            val missingId = if (tabLayout == null) R.id.tab_layout else R.id.view_pager
            throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(missingId)}")
        }

        // The cast needs the layout root to be a ConstraintLayout, or it throws
        // ClassCastException.
        binding = ViewEncryptionHostBinding(view as ConstraintLayout, tabLayout, viewPager)
        return view
    }

    /** The binding of the views looked up above; bind() finds the same views by their ids. */
    @Suppress("FunctionName", "UNUSED_PARAMETER")
    private fun ViewEncryptionHostBinding(root: ConstraintLayout, vararg views: View) = ViewEncryptionHostBinding.bind(root)

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so that no destroyed view is kept; onViewCreated relies on onCreateView having
        // set it again for the new view.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A view made anew (back from the back stack) gets its tabs anew, not twice
        tabTitles.clear()
        fragments.clear()
        tabTitles.add(getString(R.string.general_internal_storage))
        fragments.add(
            withStorageType(
                EncryptionBrowserFragment(),
                StorageType.Internal
            )
        )

        if (DeviceUtils.needsSdCardPermission()) {
            tabTitles.add(getString(R.string.general_external_storage))
            fragments.add(
                withStorageType(
                    EncryptionBrowserFragment(),
                    StorageType.External
                )
            )
        }

        // getItemCount and createFragment read the lists just filled, so the lists must be filled
        // before the adapter is attached.
        viewPagerAdapter = StoragePagerAdapter(requireActivity())

        binding!!.apply {
            viewPager.adapter = viewPagerAdapter

            val tabLayoutMediator = TabLayoutMediator(
                tabLayout,
                viewPager,
                ForwardingCallback<Any>(12, this@StorageTabsFragment)
            )
            tabLayoutMediator.attach()
        }
    }

    /**
     * Replaces any arguments the fragment had and returns the same instance, so it can be added in
     * place.
     */
    private fun withStorageType(target: AppFragment, storageType: StorageType): AppFragment {
        val bundle = Bundle()
        bundle.putString("storageType", storageType.name)
        target.arguments = bundle

        return target
    }

    inner class StoragePagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
        override fun getItemCount(): Int = fragments.size

        /**
         * Returns the stored instance, not a new one, so the page keeps the storageType argument
         * that withStorageType set.
         */
        override fun createFragment(position: Int): Fragment = fragments[position]
    }
}
