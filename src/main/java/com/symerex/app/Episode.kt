/*
 * One episode's identity, title, number and the string handed to OceanModel.play.
 */
package com.symerex.app

data class Episode(val id: String, val title: String, val number: Int, val playback: String)
