/*
 * Holds user fields statically; reading a lateinit one before it is set throws.
 */
package com.welnera.qibtt.bean

class User {
   companion object{
       lateinit var userid :String
       lateinit var username :String
       var cookie:String=""

       lateinit var fromid: String
   }
}
