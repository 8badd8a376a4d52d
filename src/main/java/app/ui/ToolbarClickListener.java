package app.ui;

import android.content.Intent;
import android.view.View;

import com.ralsavo.sd3prj.security.credential.CredentialLionic;
import com.ralsavo.sd3prj.security.view.FirstActivity;
import com.ralsavo.sd3prj.security.view.MainPremiumActivity;
import com.ralsavo.sd3prj.security.view.WebViewActivity;

import app.license.License;
import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 expects AppSettingFragment, 1 FirstActivity, 2 MainFetActivity, and any other kind
 * MainPremiumActivity.
 */
public final class ToolbarClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;

    public ToolbarClickListener(int i, Object owner) {
        this.kind = i;
        this.owner = owner;
    }

    @Override
    public final void onClick(final View view) {
        switch (kind){
            default:
                MainPremiumActivity this$0 = (MainPremiumActivity) owner;

                Object[] objArr = MainPremiumActivity.fragments;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                this$0.onBackPressed();
                return;
            case 0:
                SettingsFragment this$02 = (SettingsFragment) owner;

                int i = SettingsFragment.initialState;
                Intrinsics.checkNotNullParameter(this$02, "this$0");
                // With a credential present, the click signs out: the credential instance and
                // license are reset and the UI is refreshed. Without one, it opens the login page.
                if (this$02.credential != null) {
                    CredentialLionic.Companion.delInstance();
                    License.Companion.clear();
                    // The field is cleared before updateUi, so the refreshed screen shows the
                    // signed-out state.
                    this$02.credential = null;
                    this$02.updateUi();
                } else {
                    Intent intent = new Intent(this$02.requireActivity(), WebViewActivity.class);
                    intent.putExtra("url", WebViewActivity.loginUrl);
                    intent.putExtra("from", SettingsFragment.class.getName());
                    intent.addFlags(67108864);
                    // The result comes back through contentLauncher, not through this listener.
                    this$02.contentLauncher.launch(intent);
                }

                return;
            case 1:
                FirstActivity.showInitialLoading((FirstActivity) owner);
                return;
            case 2:
                MainFetActivity this$03 = (MainFetActivity) owner;
                Intrinsics.checkNotNullParameter(this$03, "this$0");
                this$03.onBackPressed();
                return;
        }
    }
}
