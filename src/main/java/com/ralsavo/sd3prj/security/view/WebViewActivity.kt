package com.ralsavo.sd3prj.security.view

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.dialog.AppDialogs
import app.ui.DialogHostActivity
import app.ui.FinishActivityCallback
import app.ui.TouchBlockListener
import app.ui.handleFETRedirect
import app.ui.scsRedirectCoroutine
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.premium.databinding.ViewWebBinding
import com.ralsavo.sd3prj.security.api.Cloud
import kotlinx.coroutines.launch
import logger.Logger

/**
 * Shows the page in the extra "url"; "from" names the caller's class. It watches the sign-in
 * redirects: the account sign-in's callback brings a code that becomes a CredentialLionic
 * (scsRedirectCoroutine); the carrier sign-in's redirect_uri with a code goes to handleFETRedirect.
 */
class WebViewActivity : DialogHostActivity() {

    companion object {
        // Where the sign-ins send their code
        private const val SCS_CALLBACK = "https://portal.example/scs/oauth2/callback"
        private const val FET_CALLBACK = "https://www.vendor.example/oauth2/callback"

        /** The account sign-in page; this activity opens it through Cloud.url. */
        const val loginUrl = "https://portal.example/mga/sps/oauth/oauth20/authorize?response_type=code" +
                "&client_id=security&scope=openid&redirect_uri=$SCS_CALLBACK&state=state"
    }

    /** The page's state: 1 while a page loads, else 0. */
    object Content {
        @JvmField
        var state = 0
    }

    private lateinit var binding: ViewWebBinding

    val callerClassName: String?
        get() = intent.getStringExtra("from")

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ViewWebBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // No touch reaches the page while it loads
        binding.flLoading.setOnTouchListener(TouchBlockListener())
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                redirect(request.url)

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String) = redirect(Uri.parse(url))

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                Content.state = 1
                binding.flLoading.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                Content.state = 0
                binding.flLoading.visibility = View.GONE
            }
        }
        val url = intent.getStringExtra("url")?.let { if (it == loginUrl) Cloud.url(it) else it }
        Logger.log("WebView url = $url, from = $callerClassName")
        if (url.isNullOrEmpty()) {
            AppDialogs.showMessageResDialog(this, R.string.app_issue_server, false, FinishActivityCallback(this))
        } else {
            binding.webView.loadUrl(url)
        }
    }

    /** True when [uri] is a sign-in's redirect with its code, which is then handled here. */
    private fun redirect(uri: Uri): Boolean {
        val address = uri.toString()
        val code = uri.getQueryParameter("code")
        if (code.isNullOrEmpty()) return false
        when {
            address.startsWith(FET_CALLBACK) -> lifecycleScope.launch {
                try {
                    handleFETRedirect(code)
                } catch (e: Exception) {
                    Logger.error("FET sign-in: $e")
                    AppDialogs.showMessageResDialog(this@WebViewActivity, R.string.app_sign_in_fail, false,
                        FinishActivityCallback(this@WebViewActivity))
                }
            }
            address.startsWith(SCS_CALLBACK) -> lifecycleScope.launch { scsRedirectCoroutine(code, this@WebViewActivity) }
            else -> return false
        }
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (binding.webView.canGoBack()) binding.webView.goBack() else super.onBackPressed()
    }
}
