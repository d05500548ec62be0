package com.welnera.qibtt.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.welnera.qibtt.R
import com.welnera.qibtt.activity.DisplayActivity

/**
 * The hall panel, opened by the page's openHall and the hall button; back or its close control
 * closes it.
 */
class QibttFragment(var displayActivity: DisplayActivity) : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_qibtt, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hides itself once its view exists, so it starts hidden under the entry pushfragment
        // added.
        displayActivity.addfragment(this)
        // Pops the newest back stack entry, which is the hall's show step while it is open.
        view.findViewById<View>(R.id.close_hall).setOnClickListener { displayActivity.hidefragment(this) }
    }
}
