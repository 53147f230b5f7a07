/*
 * Declares the Weave Mule plugin with no behavior beyond SimpleMulePlugin.
 */
package com.garletia.weave.mule

import com.garletia.mule.plugin.SimpleMulePlugin

class WeavePlugin extends SimpleMulePlugin
