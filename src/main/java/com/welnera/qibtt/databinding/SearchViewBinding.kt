package com.welnera.qibtt.databinding

import android.view.View

// View binding of layout/search_view.xml, written as the Android Gradle plugin would generate it.
class SearchViewBinding private constructor(val root: View) {
    companion object {
        /**
         * Gives only root; no child views are looked up.
         */
        fun bind(view: View) = SearchViewBinding(view)
    }
}
