package com.alvetix.kameratv

/** A saved camera: its shown name and the stream URL, which may carry the credentials. */
data class Camera(val name: String, val url: String)
