// Stand-in for the Weave engine, which is not to be had: see README.
package com.garletia.weave.engine.ast

import java.util

import com.garletia.weave.engine.Engine
import com.garletia.weave.engine.exception.ExecutionException
import com.garletia.weave.engine.location.UnknownLocation
import com.garletia.weave.model.values.Value
import com.garletia.weave.parser.ast.capabilities.location.Location

import scala.collection.JavaConverters._

/**
 * A node of a parsed script. Evaluated with the names in scope, it gives plain data: strings,
 * numbers, booleans, null, java.util maps and lists, or the objects that readers and values hand in.
 * A header node evaluates to itself.
 */
trait AstNode {
  def evaluate(scope: Map[String, Any]): Any = this

  def location(): Location = UnknownLocation
}

case class DocumentNode(header: Seq[AstNode], body: AstNode) extends AstNode {
  override def evaluate(scope: Map[String, Any]): Any = body.evaluate(scope)
}

case class LiteralNode(value: Any) extends AstNode {
  override def evaluate(scope: Map[String, Any]): Any = value
}

case class NameNode(name: String)(loc: Location) extends AstNode {
  override def evaluate(scope: Map[String, Any]): Any = scope.get(name) match {
    case Some(value: Value) => value.evaluate
    case Some(value) => value
    case None => throw new ExecutionException(loc, s"Unable to resolve reference $name at $loc")
  }

  override def location(): Location = loc
}

case class ObjectNode(entries: Seq[(AstNode, AstNode)]) extends AstNode {
  override def evaluate(scope: Map[String, Any]): Any = {
    val result = new util.LinkedHashMap[String, Any]()
    entries.foreach(entry => result.put(String.valueOf(entry._1.evaluate(scope)), entry._2.evaluate(scope)))
    result
  }
}

case class ArrayNode(items: Seq[AstNode]) extends AstNode {
  override def evaluate(scope: Map[String, Any]): Any = new util.ArrayList[Any](items.map(_.evaluate(scope)).asJava)
}

case class SelectorNode(target: AstNode, name: String) extends AstNode {
  override def evaluate(scope: Map[String, Any]): Any = Engine.select(target.evaluate(scope), name)
}

case class IndexNode(target: AstNode, index: AstNode) extends AstNode {
  override def evaluate(scope: Map[String, Any]): Any = (target.evaluate(scope), index.evaluate(scope)) match {
    case (list: util.List[_], i: Number) if i.intValue >= 0 && i.intValue < list.size => list.get(i.intValue)
    case _ => null
  }
}

case class CallNode(name: String, arguments: Seq[AstNode])(loc: Location) extends AstNode {
  override def evaluate(scope: Map[String, Any]): Any = scope.get(name) match {
    case Some(function: Value) => function.call(arguments.map(_.evaluate(scope)))
    case _ => throw new ExecutionException(loc, s"Unknown function $name at $loc")
  }

  override def location(): Location = loc
}

case class MimeNode(mime: String) extends AstNode
