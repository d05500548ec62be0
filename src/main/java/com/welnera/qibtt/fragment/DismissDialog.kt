/*
 * Dialog button action that only dismisses the dialog passed to it.
 */
package com.welnera.qibtt.fragment

import android.content.DialogInterface

internal object DismissDialog : (DialogInterface) -> Unit{
    override fun invoke(dialog: DialogInterface) {
        dialog.dismiss()
    }
}
