/*
 * Resolves property placeholders through the Spring bean factory: Spring passes in the factory,
 * then getPropertyValue wraps a name as ${name} and resolves it.
 */
package com.garletia.weave.mule.properties

import org.springframework.beans.factory.{BeanFactory, BeanFactoryAware}
import org.springframework.beans.factory.config.ConfigurableBeanFactory

class SpringPropertiesUtil  extends BeanFactoryAware {

  var beanFactory:ConfigurableBeanFactory = null

  override def setBeanFactory(beanFactory: BeanFactory): Unit = {
    this.beanFactory = beanFactory.asInstanceOf[ConfigurableBeanFactory]
  }


  def getPropertyValue(name:String) : String= {
    this.beanFactory.resolveEmbeddedValue("${" + name + "}")
  }

}
