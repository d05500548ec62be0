/*
 * Extends AlertDialog.Builder so that create() yields a non-cancelable dialog filled edge to edge
 * with an inflated layout. That layout's views are exposed through a SearchViewBinding.
 */
package com.welnera.qibtt.view

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.welnera.qibtt.databinding.SearchViewBinding

class UserInfo(var act: Context, val layoutID: Int) : AlertDialog.Builder(act) {

    /**
     * Assigned only when create() runs, so reading it earlier throws because it is lateinit.
     */
    lateinit var noticeBinding: SearchViewBinding

    override fun create(): AlertDialog {
        val dialog = super.create()
        dialog.setCancelable(false)// 点返回键或者点击窗口外部不取消对话框
        // layoutID must name a layout matching SearchViewBinding, since the inflated view is bound
        // to that binding below.
        val view = LayoutInflater.from(context).inflate(layoutID, null, false)
        dialog.setView(view, 0, 0, 0, 0) // 设置布局,四个0是边距,顺序：左顶右底
        noticeBinding = SearchViewBinding.bind(view)
        // 初始化控件
        onFinishView(dialog, view)
        return dialog
    }

    private fun onFinishView(dialog: AlertDialog, view: View) {
        noticeBinding = SearchViewBinding.bind(view)
    }
}
