/*
 * Builds click listeners that route a tap to the hosting MainActivity. One shows a fragment by its
 * class name. The others open the gallery picker for images or videos and pass the result callback
 * to Forboot.
 */
package com.ixrirel.comm

import android.content.Intent
import android.provider.MediaStore
import android.view.View
import androidx.fragment.app.Fragment
import com.welnera.qibtt.MainActivity

object Route {

    fun toFragment(fragment:Fragment):View.OnClickListener{
       return View.OnClickListener {
            // The clicked view's context is cast directly, so the view must belong to a
            // MainActivity or the cast throws.
            val activity = it.context as MainActivity
            val name = fragment::class.java.name
            activity.showfragment(name)
        }
    }

    fun openChoor(function:(Any)->Unit): View.OnClickListener {
        return View.OnClickListener { it->
            val activity = it.context as MainActivity
            val intent = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            Forboot.to(activity,  intent, function,1005)
        }
    }
    fun openVedio(function:(Any)->Unit): View.OnClickListener {
        return View.OnClickListener { it->
            val activity = it.context as MainActivity
            val intent = Intent(
                Intent.ACTION_PICK,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            )
            // Request code 1006 marks video picks, and image picks use 1005.
            Forboot.to(activity,  intent, function,1006)
        }
    }

}
