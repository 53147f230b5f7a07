// Stand-in for the Weave engine, which is not to be had: see README.
package com.garletia.weave.engine.ast.header.directives

import com.garletia.weave.engine.ast.{AstNode, LiteralNode, MimeNode, NameNode}
import com.garletia.weave.parser.ast.capabilities.location.Location

case class VersionDirectiveNode(version: String) extends AstNode

case class InputDirectiveNode(variable: NameNode, mime: MimeNode) extends AstNode

case class OutputDirectiveNode(mime: MimeNode, options: Option[Seq[(LiteralNode, LiteralNode)]])(loc: Location) extends AstNode {
  override def location(): Location = loc
}
