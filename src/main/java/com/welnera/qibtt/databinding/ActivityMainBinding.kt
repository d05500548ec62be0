package com.welnera.qibtt.databinding

import android.view.LayoutInflater
import android.view.View
import com.welnera.qibtt.R

// View binding of layout/activity_main.xml, written as the Android Gradle plugin would generate it.
class ActivityMainBinding private constructor(val root: View) {
    companion object {
        /**
         * No parent is given, so the caller must attach root, e.g. with setContentView.
         */
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
