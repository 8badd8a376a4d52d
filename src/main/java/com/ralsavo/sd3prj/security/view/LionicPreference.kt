/*
 * Shows a settings row with a summary text and an action button, using the view_account_item
 * layout. The caller sets summaryText, buttonText and buttonClickListener, then calls
 * notifyChanged so the row is bound again and the values reach the views.
 */
package com.ralsavo.sd3prj.security.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.ralsavo.sd3prj.premium.R

class LionicPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
    defStyleAttr: Int = 0) : Preference(context, attrs, defStyleAttr) {

    var summaryText: String? = null
    var buttonText: String? = null
    var buttonClickListener: View.OnClickListener? = null

    init {
        layoutResource = R.layout.view_account_item
    }

    /**
     * Applies the current fields on every bind; a null listener leaves the button with no click
     * handler.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        holder.findViewById(R.id.tv_summary).apply {
            this as TextView
            text = summaryText
        }

        holder.findViewById(R.id.b_action).apply {
            this as Button
            text = buttonText
            setOnClickListener(buttonClickListener)
        }
    }

    /** Public, so the settings screen can redraw the row after setting its texts. */
    public override fun notifyChanged() {
        super.notifyChanged()
    }
}
