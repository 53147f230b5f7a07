/*
 * Holds the reader options and an optional mime type for one weave input.
 */
package com.garletia.weave.mule

class WeaveInputConfiguration(val properties:Map[String, String], val mimeType:Option[String])
