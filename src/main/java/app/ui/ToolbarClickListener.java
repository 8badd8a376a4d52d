/*
 * Dispatches a toolbar click on kind, and the owner's type depends on it: 0 is a SettingsFragment,
 * 1 a FirstActivity, 2 a MainFetActivity, and any other value a MainPremiumActivity. Kind 2 and
 * the default go back, kind 1 shows the initial loading, and kind 0 either signs out or starts the
 * login page.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.ralsavo.sd3prj.security.credential.CredentialLionic;
import com.ralsavo.sd3prj.security.view.FirstActivity;
import com.ralsavo.sd3prj.security.view.MainPremiumActivity;
import com.ralsavo.sd3prj.security.view.WebViewActivity;

import app.license.License;
import kotlin.jvm.internal.Intrinsics;

public final class ToolbarClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;

    public ToolbarClickListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(final View view) {
        switch (kind){
            default:
                MainPremiumActivity premiumActivity = (MainPremiumActivity) owner;

                Intrinsics.checkNotNullParameter(premiumActivity, "this$0");
                premiumActivity.onBackPressed();
                return;
            case 0:
                SettingsFragment fragment = (SettingsFragment) owner;

                Intrinsics.checkNotNullParameter(fragment, "this$0");
                // A non-null credential selects the sign-out path: the credential instance and the
                // license are cleared, the field is set to null and updateUi redraws the screen.
                if (fragment.credential != null) {
                    CredentialLionic.Companion.delInstance();
                    License.Companion.clear();
                    fragment.credential = null;
                    fragment.updateUi();
                } else {
                    Intent intent = new Intent(fragment.requireActivity(), WebViewActivity.class);
                    // The from extra carries this fragment's class name. CLEAR_TOP reuses an
                    // existing WebViewActivity in the task instead of stacking another one.
                    intent.putExtra("url", WebViewActivity.loginUrl);
                    intent.putExtra("from", SettingsFragment.class.getName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fragment.contentLauncher.launch(intent);
                }

                return;
            case 1:
                FirstActivity.showInitialLoading((FirstActivity) owner);
                return;
            case 2:
                MainFetActivity fetActivity = (MainFetActivity) owner;
                Intrinsics.checkNotNullParameter(fetActivity, "this$0");
                fetActivity.onBackPressed();
                return;
        }
    }
}
