// Stand-in for the Weave engine, which is not to be had: see README.
package com.garletia.weave.engine

import java.beans.Introspector
import java.nio.charset.Charset
import java.util

import com.garletia.weave.engine.ast.DocumentNode
import com.garletia.weave.engine.ast.header.directives.{InputDirectiveNode, OutputDirectiveNode}
import com.garletia.weave.engine.exception.UnknownContentTypeException
import com.garletia.weave.model.values.Value
import com.garletia.weave.module.ModuleManager
import com.garletia.weave.parser.Parser
import com.garletia.weave.reader.Reader
import com.garletia.weave.writer.Writer

import scala.collection.JavaConverters._

/**
 * Runs a parsed script: its body is evaluated with the readers' roots and the variables in scope,
 * and the result is written through a writer. Every reader is closed once after each run.
 */
class Engine(document: DocumentNode) {

  def getOutput: Option[OutputDirectiveNode] = document.header.collectFirst { case output: OutputDirectiveNode => output }

  def getInputs: Option[Seq[InputDirectiveNode]] = Some(document.header.collect { case input: InputDirectiveNode => input }).filter(_.nonEmpty)

  def execute(writer: Writer, readers: Map[String, Reader], variables: Map[String, Value]): (Any, Charset) = {
    try {
      writer.write(document.evaluate(variables ++ readers.map(reader => reader._1 -> reader._2.root(reader._1))))
      (writer.result, writer.charset)
    } finally {
      readers.values.foreach(_.close())
    }
  }

  /**
   * Writes with the writer of the %output module, set with the directive's options.
   */
  def execute(readers: Map[String, Reader], variables: Map[String, Value]): (Any, Charset) = {
    val output = getOutput.get
    val module = ModuleManager.byContentType(output.mime.mime).getOrElse(throw new UnknownContentTypeException(output.location(), output.mime.mime))
    val writer = module.writer(None)
    output.options.getOrElse(Nil).foreach(option => writer.setOption(output.location(), option._1.evaluate(null).toString, option._2.evaluate(null)))
    execute(writer, readers, variables)
  }

  /**
   * The i-th reader is bound to the name of the i-th %input directive, or to payload where there is none.
   */
  def execute(readers: Seq[Reader]): (Any, Charset) = {
    val names = getInputs.getOrElse(Nil).map(_.variable.name)
    execute(readers.zipWithIndex.map(reader => names.lift(reader._2).getOrElse("payload") -> reader._1).toMap, Map[String, Value]())
  }

  def ast(writer: Writer): (Any, Charset) = {
    writer.write(Engine.tree(document))
    (writer.result, writer.charset)
  }
}

object Engine {

  def apply(document: DocumentNode): Engine = new Engine(document)

  def apply(script: String): Engine = new Engine(Parser(script).parse())

  /**
   * Values select by their own rule, maps by key and other objects by bean getter; null selects null.
   */
  def select(target: Any, name: String): Any = target match {
    case null => null
    case value: Value => value.select(name)
    case map: util.Map[_, _] => map.get(name)
    case bean => Introspector.getBeanInfo(bean.getClass).getPropertyDescriptors
      .find(property => property.getName == name && property.getReadMethod != null)
      .map(_.getReadMethod.invoke(bean)).orNull
  }

  /**
   * A node as data: a map from its kind to the list of its parts.
   */
  def tree(node: Any): Any = node match {
    case parts: Seq[_] => new util.ArrayList[Any](parts.map(tree).asJava)
    case option: Option[_] => option.map(tree).orNull
    case (key, value) => tree(Seq(key, value))
    case product: Product => util.Collections.singletonMap(product.productPrefix, tree(product.productIterator.toSeq))
    case value => value
  }
}
