package com.galdanor.lib_business.face.vo

import java.io.Serializable

/**
 * A sender's position on screen; equal points share a hashCode, which keys the face animations of
 * one sender. Serializable because FaceDrawTask holds one.
 */
data class MyPoint(var x: Int, var y: Int) : Serializable
