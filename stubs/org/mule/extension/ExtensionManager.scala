// Stand-in for the one type of org.mule.extensions:mule-extensions-api, which no reachable registry
// serves, that Mule 3.9 loads at start: see README.
package org.mule.extension

trait ExtensionManager
