/*
 * Holds the top-up panel's views, each looked up once by id when bind runs; because every property
 * is non-null, a missing id makes bind throw. The tests use aPlay, wPlay and yPlay as channel
 * tiles, moeny for the amount, textView51 for the coin preview, textView57 for the quota left,
 * falishQb to submit, closeDialog to close and textView52 for help.
 */
package com.welnera.qibtt.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.welnera.qibtt.R

// View binding of layout/fragment_play.xml, written as the Android Gradle plugin would generate it.
class FragmentPlayBinding private constructor(val root: View) {
    val aPlay: LinearLayout = root.findViewById(R.id.a_play)
    val wPlay: LinearLayout = root.findViewById(R.id.w_play)
    val yPlay: LinearLayout = root.findViewById(R.id.y_play)
    val alipay: TextView = root.findViewById(R.id.alipay)
    val wxplay: TextView = root.findViewById(R.id.wxplay)
    val closeDialog: TextView = root.findViewById(R.id.close_dialog)
    val falishQb: Button = root.findViewById(R.id.falish_qb)
    val linearLayout3: LinearLayout = root.findViewById(R.id.linearLayout3)
    val moeny: EditText = root.findViewById(R.id.moeny)
    val textView24: TextView = root.findViewById(R.id.textView24)
    val textView51: TextView = root.findViewById(R.id.textView51)
    val textView52: TextView = root.findViewById(R.id.textView52)
    val textView53: TextView = root.findViewById(R.id.textView53)
    val textView57: TextView = root.findViewById(R.id.textView57)
    val textView60: TextView = root.findViewById(R.id.textView60)

    companion object {
        fun bind(view: View) = FragmentPlayBinding(view)
    }
}
