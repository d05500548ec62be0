/*
 * Holds the update panel's views, looked up by id when bind runs; a missing id makes bind throw.
 * textView25 shows the version, textView26 the notes, textView29 starts the download, and
 * textView28 and imageView8 close the panel.
 */
package com.welnera.qibtt.databinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.welnera.qibtt.R

// View binding of layout/update.xml, written as the Android Gradle plugin would generate it.
class UpdateBinding private constructor(val root: View) {
    val yhsj: LinearLayout = root.findViewById(R.id.yhsj)
    val imageView8: ImageView = root.findViewById(R.id.imageView8)
    val textView25: TextView = root.findViewById(R.id.textView25)
    val textView26: TextView = root.findViewById(R.id.textView26)
    val textView28: TextView = root.findViewById(R.id.textView28)
    val textView29: TextView = root.findViewById(R.id.textView29)

    companion object {
        fun bind(view: View) = UpdateBinding(view)
    }
}
