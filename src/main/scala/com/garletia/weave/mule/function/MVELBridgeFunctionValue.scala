package com.garletia.weave.mule.function

import com.garletia.weave.model.values.Value
import org.mule.mvel2.ast.Function
import org.mule.mvel2.integration.VariableResolverFactory

/**
 * A global function of the application's expression language, called with the script's arguments
 * under the given class loader.
 */
case class MVELBridgeFunctionValue(resolverFactory: VariableResolverFactory, classLoader: ClassLoader, function: Function) extends Value {
  override def call(arguments: Seq[Any]): Any = {
    val thread = Thread.currentThread()
    val previous = thread.getContextClassLoader
    thread.setContextClassLoader(classLoader)
    try {
      function.call(null, null, resolverFactory, arguments.map(_.asInstanceOf[AnyRef]).toArray)
    } finally {
      thread.setContextClassLoader(previous)
    }
  }
}
