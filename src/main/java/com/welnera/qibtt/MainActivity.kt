package com.welnera.qibtt

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.welnera.qibtt.imp.FragmentHost

/**
 * Base of the app's activities: sets app, then runs the subclass's init() and work(), also when
 * the activity is re-created. The panels share one container; each shown panel is a back stack
 * step, so back or hidefragment closes it.
 */
abstract class MainActivity : FragmentActivity(), FragmentHost {

    lateinit var app: App

    override fun onCreate(savedInstanceState: Bundle?) {
        // init() builds the panels with this activity, so the saved ones are not restored.
        super.onCreate(null)
        app = application as App
        init()
        work()
    }

    abstract fun init()
    abstract fun work()

    override fun pushfragment(fg: Fragment) {
        // Tagged by class name so showfragment can find it; this add is itself a back stack entry.
        supportFragmentManager.beginTransaction().add(R.id.container, fg, fg::class.java.name).addToBackStack(null).commit()
    }

    override fun addfragment(fg: Fragment) {
        // Hiding is not put on the back stack, so the panel stays added but hidden.
        supportFragmentManager.beginTransaction().hide(fg).commit()
    }

    override fun hidefragment(fg: Fragment) {
        // Pops the newest entry whatever fg is; it closes fg only when fg's show was the last
        // step.
        supportFragmentManager.popBackStack()
    }

    override fun showfragment(tag: String) {
        // An unknown tag does nothing.
        val fg = supportFragmentManager.findFragmentByTag(tag) ?: return
        supportFragmentManager.beginTransaction().show(fg).addToBackStack(null).commit()
    }
}
