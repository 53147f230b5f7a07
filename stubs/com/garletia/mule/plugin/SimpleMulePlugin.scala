// Stand-in for the base class of the plug-in host, which is not to be had: see README.
package com.garletia.mule.plugin

class SimpleMulePlugin
