/*
 * Hosts four fragments over an ActivityMainBinding layout. init inflates the layout, then creates
 * and pushes the web, play, qibtt and update fragments in that order, passing each one this
 * activity so it can call back into it. work may fetch a version file on a background thread and
 * hand the result to Apk.checkUpdate. Back presses are routed by the size of the fragment back
 * stack, and webFragment gets the first chance to handle them.
 */
package com.welnera.qibtt.activity

import android.app.AlertDialog
import android.content.Intent
import com.welnera.qibtt.MainActivity
import com.welnera.qibtt.databinding.ActivityMainBinding
import com.welnera.qibtt.fragment.PlayFragment
import com.welnera.qibtt.fragment.QibttFragment
import com.welnera.qibtt.fragment.UpdateFragment
import com.welnera.qibtt.fragment.WebFragment
import com.welnera.qibtt.utils.Apk
import com.welnera.qibtt.utils.OKHttp

class DisplayActivity : MainActivity() {

    private lateinit var mainBinding: ActivityMainBinding

    lateinit var playFragment: PlayFragment
    lateinit var webFragment: WebFragment
    lateinit var qibttFragment: QibttFragment
    lateinit var updateFragment: UpdateFragment

    var openAppDetDialog:AlertDialog?=null

    override fun init() {

        mainBinding=ActivityMainBinding.inflate(layoutInflater)
        setContentView(mainBinding.root)

        webFragment= WebFragment(this)
        pushfragment(webFragment)

        playFragment= PlayFragment(this)
        pushfragment(playFragment)

        qibttFragment= QibttFragment(this)
        pushfragment(qibttFragment)

        updateFragment= UpdateFragment(this)
        pushfragment(updateFragment)
    }

    /**
     * The check is skipped once UpdateFragment's textView28 has stored chekVersion=false.
     * OKHttp.getResponse is called directly and its result is used at once, so the call runs on a
     * new thread to keep it off the main thread.
     */
    override fun work() { // 获取版本

        if(app.spf.getBoolean("chekVersion",true)) {

            Thread(object :Runnable{
                override fun run() {
                    val result = OKHttp.getResponse("https://updates.example//app/apk/version.txt", null)
                    Apk.checkUpdate(this@DisplayActivity, result,false)
                }
            }).start()
        }

    }

    override fun onBackPressed() {
       // With exactly five entries, webFragment may consume the press. If it returns false, the
       // activity sends the user to the home screen instead of finishing. Any other count pops the
       // top entry.
       if(supportFragmentManager.backStackEntryCount==5) {
           if (!webFragment.onBackPressed()) { // 传给webFragment覆盖，如果不处理则按home键
                val home = Intent()
                home.action = Intent.ACTION_MAIN
                home.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                home.addCategory(Intent.CATEGORY_HOME)
                startActivity(home)
            }
        }
        else{ // 关闭覆盖的fragment
           supportFragmentManager.popBackStack()
        }
    }

}
