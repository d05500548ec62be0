/*
 * Builds and shows non-cancelable system-prompt alert dialogs. One is a fixed re-login notice. The
 * other is a general prompt whose buttons depend on a type key and whose confirm action comes from
 * the caller.
 */
package com.welnera.qibtt.view

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

object Dialog {
    fun tipsDialog(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setIcon(android.R.drawable.ic_menu_compass)
        builder.setTitle("系统提示")
        builder.setMessage("登陆信息已失效，请重新登陆!")
        builder.setCancelable(false)
        builder.setPositiveButton("立即登陆") { _, _ ->
        }
        builder.show()
    }

    /**
     * The callback receives the dialog interface so the caller decides what happens to it, and
     * only the positive button invokes it.
     */
    fun show(type: String, context: Context, string: String, function: (DialogInterface) -> Unit) {
        val builder = AlertDialog.Builder(context)
        builder.setIcon(android.R.drawable.ic_menu_compass)
        builder.setTitle("系统提示")
        builder.setMessage(string)
        builder.setCancelable(false)
        // The type key picks the buttons. "one" gives one acknowledge button, and "tow" adds a
        // cancel that only dismisses. "tows" also makes the dialog cancelable and offers reload
        // versus close.
        when (type) {
            "one" -> {
                builder.setPositiveButton("知道了") { di, _ -> function(di) }
            }
            "tow" -> {
                builder.setPositiveButton("确定") { di, _ -> function(di) }
                builder.setNegativeButton("取消") { di, _ -> di.dismiss() }
            }
            "tows" -> {
                builder.setCancelable(true)
                builder.setPositiveButton("重新加载") { di, _ -> function(di) }
                builder.setNegativeButton("关闭") { di, _ -> di.dismiss() }
            }
        }
        builder.show()
    }
}
