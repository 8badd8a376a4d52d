/*
 * Mirrors each tick in a multi-choice dialog into a shared boolean array, so the caller can read
 * the final choices from that array.
 */
package app.ui;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

public final class CheckedItemsClickListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checkedItems;

    public CheckedItemsClickListener(boolean[] checkedItems) {
        this.checkedItems = checkedItems;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {

        boolean[] checkedItems = this.checkedItems;

        Intrinsics.checkNotNullParameter(checkedItems, "$checkedItems");
        // which is used directly as the array index, so the array must have one slot per dialog
        // item.
        checkedItems[which] = isChecked;
    }
}
