package com.talmeria.xlib

/**
 * Tag of a fingerprick reading, stored as its id.
 */
class BgTag(val id: Int)
