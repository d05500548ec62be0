/*
 * Runs a top-up panel where the user picks a payment channel, types an amount and submits it.
 * Picking "a" or "w" in onClick sets channel, restyles the chosen row through highlight and
 * focuses the amount field. Each edit runs onTextChanged, which previews bonus coins through
 * checkCoin. checkCoin reads the account JSON that setPageUPCoin must store first. On submit,
 * checkAmount validates the amount, then the chosen channel either hands it to Pay.gotoWxPlay or
 * fetches Alipay parameters on a background thread. Every exit path calls reset so the reused
 * layout starts clean next time.
 */
package com.welnera.qibtt.fragment

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.Selection
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.welnera.qibtt.R
import com.welnera.qibtt.activity.DisplayActivity
import com.welnera.qibtt.databinding.FragmentPlayBinding
import com.welnera.qibtt.imp.Pay
import com.welnera.qibtt.utils.OKHttp
import com.welnera.qibtt.view.Dialog
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the hosting DisplayActivity directly and uses it for the input service, back navigation,
 * the web fragment and posting work to the UI thread.
 */
class PlayFragment(var displayActivity: DisplayActivity):Fragment(),TextWatcher,View.OnClickListener{
    companion object{
        /**
         * Shared across all instances, so the inflated layout is reused each time the panel is
         * shown; inputs keep their state until reset() clears them. Released with the view, so a
         * re-created activity inflates its own.
         */
        var currentView:View?=null
    }
    lateinit var imm:InputMethodManager
    var play:LinearLayout?=null
    var playt: TextView?=null
    lateinit var playBinding:FragmentPlayBinding
    /**
     * Upper bound for the amount field: onTextChanged writes it back as "9999.99" once the
     * whole-yuan part reaches 10000, and setPageUPCoin subtracts inpour from it.
     */
    private var max=9999.99
    private var account:JSONObject?=null
    /**
     * "a" or "w" after a channel row is tapped; "-1" means nothing is selected.
     */
    var channel="-1"
    /**
     * Bonus coins are previewed only for whole-yuan amounts up to smallAmount; checkCoin also
     * requires inpour plus the amount to stay within limitAmount and caps the coin balance at
     * maxCoins.
     */
    private var smallAmount=2000
    private var limitAmount=5000
    private var maxCoins=50000
     override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (currentView== null){
            currentView = inflater.inflate(R.layout.fragment_play,container,false)
        }
        return currentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        currentView = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imm = displayActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        playBinding = FragmentPlayBinding.bind(view)
        // Gives the root view the close button's id, so a tap on the backdrop reaches the
        // close_dialog branch of onClick.
        view.id=playBinding.closeDialog.id
        playBinding.closeDialog.setOnClickListener(this)
        view.setOnClickListener(this)
        // Setting even a null listener makes the inner panel clickable, so taps inside it are
        // consumed instead of falling through to the root view and closing the panel.
        playBinding.linearLayout3.setOnClickListener(null)
        playBinding.yPlay.setOnClickListener(this)
        playBinding.aPlay.setOnClickListener(this)
        playBinding.wPlay.setOnClickListener(this)
        playBinding.textView52.setOnClickListener(this)
        playBinding.textView60.setOnClickListener(this)
        playBinding.moeny.addTextChangedListener(this)
        playBinding.falishQb.setOnClickListener(this)
        playBinding.linearLayout3.setOnClickListener(null)
        // textView53 is hidden while the amount field has focus and shown again when focus leaves.
        playBinding.moeny.onFocusChangeListener=object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus){
                    playBinding.textView53.visibility=View.GONE
                }else{
                    playBinding.textView53.visibility=View.VISIBLE
                }
            }

        }
        displayActivity.addfragment(this)
        val str="1、单笔充值金额≤2000元，<font color='#FF0000'>推荐使用</font>微信/支付宝极速充值(自动充值)，手续费网站承担，赠送等额天堂币。"
        setTips(playBinding.textView24,str)
    }

    private fun setTips(textView: TextView, str: String) {
            // The flags overload of Html.fromHtml exists from API 24; older devices use the
            // single-argument form, and either way the font tag renders red.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                textView.text=Html.fromHtml(str,Html.FROM_HTML_MODE_LEGACY)
            }else{
                textView.text=Html.fromHtml(str)
            }

    }


    override fun onClick(v: View) {
        when(v.id){
            R.id.a_play->{
                channel="a"
               highlight(v as LinearLayout,playBinding.alipay)
                imm.showSoftInput(playBinding.moeny,0)
            }
            R.id.w_play->{
                channel="w"
                highlight(v as LinearLayout,playBinding.wxplay)
                imm.showSoftInput(playBinding.moeny,0)
            }
            // Submits only after checkAmount passes; channel decides which payment path runs.
            R.id.falish_qb->{
                if (checkAmount()){
                    when(channel){
                        "w"->{
                            // The amount is passed as typed; the form is cleared and the panel
                            // closed only when the WeChat hand-off reports success, otherwise a
                            // toast reports that WeChat is not installed.
                            if (Pay.gotoWxPlay(v.context,playBinding.moeny.text.toString())){
                                imm.hideSoftInputFromWindow(playBinding.moeny.windowToken,0)
                                reset()
                                displayActivity.onBackPressed()
                            }else{
                                Toast.makeText(context,"抱歉，当前没安装微信",Toast.LENGTH_LONG).show()
                            }
                        }
                        "a"->{
                            // The request runs on its own thread, so the panel closes and resets
                            // at once without waiting for the server's answer.
                            getAlipayParam(playBinding.moeny.text.toString())
                            displayActivity.onBackPressed()
                            imm.hideSoftInputFromWindow(playBinding.moeny.windowToken,0)
                            reset()

                        }
                        "-1"->{
                            // Reached when no channel was picked since the last reset, because
                            // reset() puts channel back to "-1".
                            Toast.makeText(displayActivity.app.applicationContext,"请选择充值入口!",Toast.LENGTH_SHORT).show()
                        }
                    }
                }

            }
            R.id.close_dialog->{
                displayActivity.onBackPressed()
                imm.hideSoftInputFromWindow(playBinding.moeny.windowToken,0)
                reset()
            }
            R.id.y_play->{
                displayActivity.onBackPressed()
                // Closes the panel, then asks the page in the web fragment to show its bank option
                // by running script.
                displayActivity.webFragment.executeJs("VM.inpour.ShowBank()")
                imm.hideSoftInputFromWindow(playBinding.moeny.windowToken,0)
                reset()

            }
            R.id.textView52,R.id.textView60->{
            WebFragment.setUrl("https://www.site.example/sky/indicate/32.html")
                displayActivity.onBackPressed()
                imm.hideSoftInputFromWindow(playBinding.moeny.windowToken,0)
                reset()
            }
        }
    }

    /**
     * Accepts amounts from 0.1 up to just under 10000. An empty field is caught first, and a lone
     * "." counts as 0.
     */
    fun checkAmount():Boolean {
       if (playBinding.moeny.text.isEmpty()){
           Toast.makeText(displayActivity.app.applicationContext,"请输入充值金额",Toast.LENGTH_SHORT).show()
           return false
       }
        if ((playBinding.moeny.text.toString().toFloatOrNull() ?: 0f)<0.1f){
            Dialog.show("one",displayActivity,"在线充值至少0.1元"){
                it.dismiss()
            }
           return false
        }
         if (playBinding.moeny.text.toString().toFloat() >= 10000)
         {
             val message=displayActivity.getString(R.string.money_tips)
             Dialog.show("one",displayActivity,message){
                 it.dismiss()
             }
            return false
         }
       return true
    }
    private fun  getAlipayParam(moeny: String){
        // The response is read directly from OKHttp.getResponse on this worker thread, keeping
        // network work off the main thread; every UI step is posted back with runOnUiThread.
        Thread(object :Runnable{
            override fun run() {
                var param= JSONObject()
                try {
                    param.put("channel","alipay")
                    param.put("amount",moeny)
                    val formBody = OKHttp.setFormBody("ada", "create", "index", param)
                    val response = OKHttp.getResponse("https://www.site.example/api/", formBody)
                    // Code 0 carries the payment string in "s" for Pay.gotoAliPlay; any exception
                    // from that call is reported as Alipay not being installed.
                    if (response.getInt("code")==0){
                        var s=response.getString("s")
                        try {
                            Pay.gotoAliPlay(displayActivity,s)
                            return
                        }catch (e:Exception){
                            displayActivity.runOnUiThread(object :Runnable{
                                override fun run() {
                                    Toast.makeText(context,"抱歉，当前没安装支付宝",Toast.LENGTH_LONG).show()
                                }
                            })
                            return
                        }

                    }else if (response.getInt("code")==4){
                        displayActivity.runOnUiThread(object :Runnable{
                            override fun run() {
                                // Code 4 shows the server's message from field "e" in a one-button
                                // dialog.
                                Dialog.show("one", displayActivity,response.getString("e")){
                                    it.dismiss()
                                }
                            }
                        })
                        return

                    }else {
                        // Any other code is thrown as a JSONException, so it takes the same path
                        // as a malformed or missing field: the web view is sent to the login page
                        // and a session-expired toast appears.
                        throw JSONException(response.toString())
                    }
                }catch (e:JSONException){
                    displayActivity.runOnUiThread(object :Runnable{
                        override fun run() {
                            WebFragment.setUrl("https://www.site.example//ucenter/login/")
                            Toast.makeText(displayActivity,"账号已过期请重新登陆",Toast.LENGTH_LONG).show()
                        }
                    })
                }
            }

        }).start()
    }

    private fun highlight(v: LinearLayout,t:TextView) {
        // play and playt are always set together, so checking play alone is enough before
        // restyling the previous row back to its normal look.
        if (play!=null){
            play!!.setBackgroundResource(R.drawable.radius_8x)
            playt!!.setTextColor(Color.parseColor("#403E3E"))
        }
        this.play=v
        this.playt=t
        play!!.setBackgroundResource(R.drawable.radius_8x_1)
        playt!!.setTextColor(Color.parseColor("#E83F79"))
        requestFocus()
    }

    /**
     * Puts the shared layout back to its blank state, because currentView is reused the next time
     * the panel opens.
     */
    private fun reset(){
        playBinding.textView53.visibility=View.GONE
        channel="-1"
        playBinding.moeny.setText("")
        if (play!=null){
            play!!.setBackgroundResource(R.drawable.radius_8x)
            playt!!.setTextColor(Color.parseColor("#403E3E"))
        }
    }

    private fun requestFocus() {

        playBinding.moeny.isFocusable=true
        playBinding.moeny.isFocusableInTouchMode=true
        playBinding.moeny.requestFocus()
        playBinding.textView53.visibility=View.GONE
    }



    /**
     * Only the whole-yuan part counts for coins, e.g. "150.75" gives 150 and ".5" gives 0. Amounts
     * above smallAmount show 0 coins.
     */
    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        playBinding.moeny.textSize = 24f
        val data = playBinding.moeny.text.toString()
        if (data!=""){
            // For "150.75" split gives ["150","75"] and coins is 150; for ".5" the empty first
            // part becomes "0".
            val coins=if (data.indexOf(".")!=-1){
                val parts=data.split(".")
                parts[0].ifEmpty { "0" }.toInt()
            }else{
                 data.toInt()
            }
           if (coins<=smallAmount){
               playBinding.textView51.setText(checkCoin(coins).toString())
           }else{
               playBinding.textView51.setText("0")
           }
            // Writing "9999.99" fires this listener again, but then coins is 9999, so it does not
            // loop; the cursor is then moved to the end of the new text.
            if (coins>=10000){
                playBinding.moeny.setText(max.toString())
                val length = playBinding.moeny.text.length
               Selection.setSelection(playBinding.moeny.text,length)
           }
        }else{
            playBinding.textView51.setText("0")
        }
    }

    // Coins granted for the amount, capped by the inpour limit and the coin limit
    private fun checkCoin(m:Int):Int {
        var m = m
        val data = account?.getJSONObject("data")
        val inpour = data?.getDouble("inpour")
        val coins = data?.getDouble("coins")
        // Example: m=500, inpour=1000, coins=49800: 1500 is within 5000, available is 50300, which
        // is over 50000, so m becomes 50000-49800=200. With inpour=4800, 5300 is over 5000, so m
        // is 0.
        if (m<=smallAmount){
             if(inpour!!+m<=limitAmount){
                 var available=m+coins!!
                 if (available>maxCoins){
                     available=maxCoins-coins
                     m=available.toInt()
                 }
             }else{
                 m=0
             }
        }else{
            m=0
        }
        // If the balance already exceeds maxCoins, maxCoins-coins is negative, so the result is
        // clamped to 0.
        return if (m>=0) m else 0
    }

    /**
     * Only onTextChanged does work; the other two TextWatcher callbacks are required by the
     * interface.
     */
    override fun afterTextChanged(p0: Editable?) {

    }
    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    /**
     * Can be called from any thread, because the work is posted to the UI thread. Stores the
     * account data used by checkCoin and shows the quota left, e.g. inpour 1200.5 shows 8799.49.
     */
    fun setPageUPCoin(account: JSONObject) {
        displayActivity.runOnUiThread(object :Runnable{
            override fun run() {
                playBinding.textView53.visibility=View.VISIBLE
                this@PlayFragment.account=account
                val inpour = account.getJSONObject("data").getDouble("inpour")
                playBinding.textView57.text=(max - inpour).toString()
            }
        })
    }


}
