/*
 * Shows an update prompt as a fragment that the hosting DisplayActivity shows and hides. The
 * prompt's text comes from the companion fields version and explain, which must be set before the
 * fragment is unhidden, and the download URL comes from path. Tapping textView29 downloads the APK
 * on a worker thread, reports progress and the outcome through webFragment on the UI thread, and
 * installs the APK on success. textView28 turns off future version checks, and a tap on the
 * backdrop or on imageView8 only hides the fragment.
 */
package com.welnera.qibtt.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.welnera.qibtt.R
import com.welnera.qibtt.activity.DisplayActivity
import com.welnera.qibtt.databinding.UpdateBinding
import com.welnera.qibtt.utils.Apk
import com.welnera.qibtt.utils.DownloadUtil
import com.welnera.qibtt.utils.Tips
import java.io.File

class UpdateFragment(var displayActivity: DisplayActivity): Fragment() {

    companion object{
        /**
         * The cached view is shared by all instances and reused across onCreateView calls until
         * onDestroyView clears it, so the layout is inflated once per view lifetime.
         */
        private var currentView: View? = null // 缓存View
        lateinit var version:String
        lateinit var explain:String
        lateinit var path:String
    }

    lateinit var updateBinding:UpdateBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        if (currentView == null) {
            currentView=inflater.inflate(R.layout.update,container,false)
        }
        return currentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        currentView = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        displayActivity.addfragment(this)
        init()
    }
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if(!hidden){
            // This runs each time the fragment is shown, so the text follows the latest version
            // and explain. updateBinding is bound in init, which onViewCreated runs first.
            updateBinding.textView25.text="版本号:"+version
            updateBinding.textView26.text=explain
        }
    }

    private fun init(){
        // Any tap on the root view that no child consumes hides the fragment.
        view?.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                close()
            }
        })
        view?.let { updateBinding = UpdateBinding.bind(it) }

        // Setting even a null listener marks yhsj as clickable, so taps inside it are consumed and
        // never reach the root's close listener.
        updateBinding.yhsj.setOnClickListener(null)

        updateBinding.textView29.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // A null result means no storage path was found, which leads to the toast in the
                // else branch.
                val sd= Apk.getSDPath(displayActivity)

                if(sd!=null){ //存在sd卡
                    displayActivity.webFragment.displayUpdateView(View.VISIBLE)

                    Thread(object : Runnable {
                        override fun run() {

                           // The file is saved as welneraTemp.apk under sd, and every callback
                           // posts to the UI thread before it touches views. On success with a
                           // non-null file, the progress view is hidden and the APK is passed to
                           // Apk.installApk.
                           DownloadUtil.get().download(path,sd,"welneraTemp.apk",object : DownloadUtil.OnDownloadListener{
                                   override fun onDownloadSuccess(file: File?) {
                                       if(file!=null){
                                           displayActivity.runOnUiThread(object :Runnable{
                                               override fun run() {
                                                   displayActivity.webFragment.displayUpdateView(View.GONE)
                                                   Apk.installApk(displayActivity,file)
                                               }
                                           })
                                       }
                                   }
                                   override fun onDownloading(progress: Int) {
                                       displayActivity.runOnUiThread(object :Runnable{
                                           override fun run() {
                                               displayActivity.webFragment.showProgress(progress)
                                           }})
                                   }
                                   override fun onDownloadFailed(e: java.lang.Exception?) {
                                       displayActivity.runOnUiThread(object :Runnable{
                                           override fun run() {
                                               displayActivity.webFragment.displayUpdateView(View.GONE)
                                               Tips.toast(displayActivity.applicationContext,"抱歉，下载失败了")
                                           }
                                       })
                                   }
                               })
                        }
                    }).start()
                }
                else{
                    Tips.toast(displayActivity.applicationContext,"对不起,SD卡没找到!")
                }
                // This runs right after the thread starts, so the prompt hides while the download
                // goes on behind webFragment's progress view.
                close()
            }
        })

        updateBinding.textView28.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // Stops DisplayActivity.work from checking the version on later runs.
                displayActivity.app.spf.edit().putBoolean("chekVersion",false).apply()
                close()
            }
        })

        updateBinding.imageView8.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                close()
            }
        })
    }

    fun close(){
        displayActivity.hidefragment(this)
    }
}
