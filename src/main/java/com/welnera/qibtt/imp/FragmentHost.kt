/*
 * Fragment navigation a host screen offers: push, add, hide, or show by tag.
 */
package com.welnera.qibtt.imp

import androidx.fragment.app.Fragment

interface FragmentHost {
	fun pushfragment(fg:Fragment)
	fun addfragment(fg:Fragment)
	fun hidefragment(fg:Fragment)
	fun showfragment(tag:String)
}
