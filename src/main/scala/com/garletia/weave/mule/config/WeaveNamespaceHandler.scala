/*
 * Spring hands each transform-message element of this namespace to a new WeaveDefinitionParser.
 */
package com.garletia.weave.mule.config

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler

class WeaveNamespaceHandler extends AbstractMuleNamespaceHandler {
  override def init(): Unit = {
    registerBeanDefinitionParser("transform-message", new WeaveDefinitionParser)
  }
}
