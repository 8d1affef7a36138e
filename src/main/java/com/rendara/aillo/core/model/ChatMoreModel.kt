/*
 * Holds an integer resId with its content text, both mutable.
 */
package com.rendara.aillo.core.model

class ChatMoreModel(var resId:Int, var content:String) {
}
