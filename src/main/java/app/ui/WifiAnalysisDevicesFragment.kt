/*
 * Lists the devices found by a Wi-Fi scan. onCreateView checks that the layout has its four child
 * views and keeps a binding, and onViewCreated attaches a DeviceListAdapter to the recycler view.
 * Each onResume shows the progress bar and runs WifiAnalysis.scanDevices on the IO dispatcher. It
 * then swaps the results into the adapter's list on the main thread and hides the bar. Rows are
 * labelled as the gateway or as this device by comparing their address with the gateway address
 * and with the Wi-Fi connection's own address.
 */
package app.ui

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.ralsavo.sd3prj.premium.databinding.ViewWifiAnalysisDevicesBinding
import com.ralsavo.sd3prj.premium.databinding.ViewWifiAnalysisDevicesItemBinding
import app.dialog.DeviceUtils
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.math.BigInteger
import java.net.InetAddress
import java.net.UnknownHostException

class WifiAnalysisDevicesFragment : AppFragment() {
   /**
    * Set in onCreateView and cleared in onDestroyView, so it is null whenever no view exists.
    */
   private var binding: ViewWifiAnalysisDevicesBinding? = null
   /**
    * Created in onViewCreated. onResume can read it because onViewCreated always runs before it.
    */
   lateinit var contentAdapter: DeviceListAdapter

   override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
      val view = inflater.inflate(R.layout.view_wifi_analysis_devices, container, false)
      // id always holds the id being looked up, so the exception below names the first missing
      // view. For example, if tv_title is absent, the message gives its resource name.
      var id = R.id.iv_divider
      val ivDivider = ViewBindings.findChildViewById<AppCompatImageView>(view, id)
      if (ivDivider != null) {
         id = R.id.progress_bar
         val progressBar = ViewBindings.findChildViewById<ProgressBar>(view, id)
         if (progressBar != null) {
            id = R.id.recycler_view
            val recyclerView = ViewBindings.findChildViewById<RecyclerView>(view, id)
            if (recyclerView != null) {
               id = R.id.tv_title
               val tvTitle = ViewBindings.findChildViewById<AppCompatTextView>(view, id)
               if (tvTitle != null) {
                  val layout = view as ConstraintLayout
                  binding = ViewWifiAnalysisDevicesBinding(layout, ivDivider, progressBar, recyclerView, tvTitle)
                  return layout
               }
            }
         }
      }
      throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
   }

   override fun onDestroyView() {
      super.onDestroyView()
      binding = null
   }

   override fun onPause() {
      super.onPause()
      // lifecycleScope is only cancelled on destroy, so a scan started in onResume keeps running
      // after this and can still fill the list.
      setProgressVisible(false)
   }

   override fun onResume() {
      super.onResume()
      lifecycleScope.launch(Dispatchers.Main) {
         setProgressVisible(true)
         // The scan runs off the main thread. The adapter list is only changed on Main, where
         // RecyclerView expects its data to change.
         withContext(Dispatchers.IO) {
            val devices = WifiAnalysis.scanDevices()
            withContext(Dispatchers.Main) {
               // The list is replaced rather than appended to, so repeated resumes do not
               // duplicate devices. Because the whole set changes, notifyDataSetChanged is used.
               contentAdapter.wifiDeviceItemList.clear()
               contentAdapter.wifiDeviceItemList.addAll(devices)
               contentAdapter.notifyDataSetChanged()
            }
         }
         setProgressVisible(false)
      }
   }

   override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      contentAdapter = DeviceListAdapter()
      binding!!.recyclerView.adapter = contentAdapter
   }

   fun setProgressVisible(visible: Boolean) {
      // Does nothing once binding is null, so the late call after the scan cannot touch a
      // destroyed view.
      binding?.progressBar?.visibility = if (visible) View.VISIBLE else View.GONE
   }

   fun isThisDevice(ipAddress: String): Boolean {
      val wifiManager = LCApplication.getInstance().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
      // An address of 0 gives a single byte from toByteArray. getByAddress then throws
      // UnknownHostException, and the method returns false.
      val myIp = wifiManager.connectionInfo.ipAddress.toLong()
      val addressStr: String? = try {
         // WifiManager reports the address with its bytes in reverse order
         val bytes = BigInteger.valueOf(myIp).toByteArray().reversedArray()
         InetAddress.getByAddress(bytes).hostAddress
      } catch (e: UnknownHostException) {
         e.printStackTrace()
         null
      }
      // A null address never equals the non-null ipAddress, so a failed conversion counts as not
      // this device.
      return addressStr == ipAddress
   }

   inner class DeviceListAdapter : RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder>() {
      /**
       * Filled only by onResume. Each entry supplies hostName and ipAddress for one row.
       */
      val wifiDeviceItemList = ArrayList<WifiAnalysisMainFragment.WifiDeviceItem>()

      override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
         val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.view_wifi_analysis_devices_item, parent, false)
         // As in onCreateView, id tracks the current lookup so the exception names the missing
         // view.
         var id = R.id.iv_icon
         val ivIcon = ViewBindings.findChildViewById<AppCompatImageView>(view, id)
         if (ivIcon != null) {
            id = R.id.tv_ip
            val tvIp = ViewBindings.findChildViewById<AppCompatTextView>(view, id)
            if (tvIp != null) {
               id = R.id.tv_title
               val tvTitle = ViewBindings.findChildViewById<AppCompatTextView>(view, id)
               if (tvTitle != null) {
                  val layout = view as ConstraintLayout
                  return DeviceViewHolder(ViewWifiAnalysisDevicesItemBinding(layout, ivIcon, tvIp, tvTitle))
               }
            }
         }
         throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
      }

      override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
         val item = wifiDeviceItemList[position]
         // Gateway rows get the router icon and every other row gets the device icon.
         holder.binding.ivIcon.setImageResource(
            if (DeviceUtils.getGatewayAddress() == item.ipAddress) R.drawable.ic_wifi_router_thumb
            else R.drawable.ic_wifi_device_thumb
         )
         // The gateway is checked first, so an address that matches both gets only the gateway
         // label. isThisDevice queries WifiManager again on every bind.
         val suffix = if (DeviceUtils.getGatewayAddress() == item.ipAddress) {
            "(" + getString(R.string.general_gateway) + ")"
         } else if (isThisDevice(item.ipAddress)) {
            "(" + getString(R.string.general_this_device) + ")"
         } else {
            ""
         }
         // With no suffix the title ends in a space, for example "phone ". A gateway row reads the
         // host name followed by the parenthesised gateway string.
         holder.binding.tvTitle.text = "${item.hostName} $suffix"
         holder.binding.tvIp.text = item.ipAddress
      }

      override fun getItemCount(): Int {
         return wifiDeviceItemList.size
      }

      /**
       * Keeps the row binding so onBindViewHolder can reach the icon and text views directly.
       */
      inner class DeviceViewHolder(val binding: ViewWifiAnalysisDevicesItemBinding) : RecyclerView.ViewHolder(binding.root)
   }
}

// Build the bindings of the views looked up above; bind() finds the same views by their ids.
private fun ViewWifiAnalysisDevicesBinding(root: ConstraintLayout, vararg views: View) = ViewWifiAnalysisDevicesBinding.bind(root)
private fun ViewWifiAnalysisDevicesItemBinding(root: ConstraintLayout, vararg views: View) = ViewWifiAnalysisDevicesItemBinding.bind(root)
