// Stand-in for the Weave engine, which is not to be had: see README.
package com.garletia.weave.parser

import com.garletia.weave.engine.ast._
import com.garletia.weave.engine.ast.header.directives.{InputDirectiveNode, OutputDirectiveNode, VersionDirectiveNode}
import com.garletia.weave.engine.exception.LocatableException
import com.garletia.weave.parser.ast.capabilities.location.{LineLocation, Location}

import scala.collection.mutable.ArrayBuffer

/**
 * Parses a script: header lines of %dw, %output and %input directives ended by a line of ---,
 * or no header at all, then one expression of literals, objects, arrays, names, selectors,
 * indexes and calls.
 */
class Parser(text: String) {

  private var position = 0
  private val namePattern = "[A-Za-z_]\\w*"

  def parse(): DocumentNode = {
    val separator = "(?m)^\\s*---".r.findFirstMatchIn(text)
    val header = separator.map(found => text.substring(0, found.start)).getOrElse("").split("\n").toSeq.zipWithIndex
    position = separator.map(_.end).getOrElse(0)
    val directives = header.filter(_._1.trim.nonEmpty).map(line => directive(line._1.trim, LineLocation(line._2 + 1, 1)))
    val body = expression()
    skipSpace()
    if (position < text.length) fail("Unexpected text")
    DocumentNode(directives, body)
  }

  private def directive(line: String, location: Location): AstNode = line.split("\\s+", 3) match {
    case Array("%dw", version) => VersionDirectiveNode(version)
    case Array("%input", name, mime) => InputDirectiveNode(NameNode(name)(location), MimeNode(mime))
    case Array("%output", mime) => OutputDirectiveNode(MimeNode(mime), None)(location)
    case Array("%output", mime, options) =>
      val pairs = "(\\w+)\\s*=\\s*\"([^\"]*)\"".r.findAllMatchIn(options).map(option => (LiteralNode(option.group(1)), LiteralNode(option.group(2))))
      OutputDirectiveNode(MimeNode(mime), Some(pairs.toList))(location)
    case _ => throw new LocatableException(location, s"Invalid directive '$line' at $location")
  }

  private def expression(): AstNode = postfix(primary())

  private def postfix(node: AstNode): AstNode = {
    if (accept(".")) {
      postfix(SelectorNode(node, token(namePattern, "a name")))
    } else if (accept("[")) {
      val index = expression()
      expect("]")
      postfix(IndexNode(node, index))
    } else {
      node
    }
  }

  private def primary(): AstNode = {
    skipSpace()
    peek match {
      case '\'' | '"' => LiteralNode(string())
      case '{' =>
        position += 1
        ObjectNode(list("}") {
          skipSpace()
          val key = if (peek == '\'' || peek == '"') string() else token(namePattern, "a key")
          expect(":")
          (LiteralNode(key), expression())
        })
      case '[' =>
        position += 1
        ArrayNode(list("]")(expression()))
      case c if c.isDigit || c == '-' => LiteralNode(new java.math.BigDecimal(token("-?\\d+(\\.\\d+)?", "a number")))
      case c if c.isLetter || c == '_' =>
        val location = here
        token(namePattern, "a name") match {
          case "true" => LiteralNode(true)
          case "false" => LiteralNode(false)
          case "null" => LiteralNode(null)
          case name if accept("(") => CallNode(name, list(")")(expression()))(location)
          case name => NameNode(name)(location)
        }
      case _ => fail("Unexpected character")
    }
  }

  private def list[T](close: String)(item: => T): Seq[T] = {
    val items = ArrayBuffer[T]()
    if (!accept(close)) {
      do items += item while (accept(","))
      expect(close)
    }
    items
  }

  private def string(): String = {
    val quote = text(position)
    val result = new StringBuilder
    position += 1
    while (position < text.length && text(position) != quote) {
      if (text(position) == '\\') position += 1
      if (position < text.length) result += text(position)
      position += 1
    }
    if (position >= text.length) fail("Unterminated string")
    position += 1
    result.toString
  }

  private def token(pattern: String, what: String): String = {
    val matcher = pattern.r.pattern.matcher(text).region(position, text.length)
    if (!matcher.lookingAt()) fail(s"Expected $what")
    position = matcher.end
    matcher.group
  }

  private def accept(symbol: String): Boolean = {
    skipSpace()
    val found = text.startsWith(symbol, position)
    if (found) position += symbol.length
    found
  }

  private def expect(symbol: String): Unit = if (!accept(symbol)) fail(s"Expected '$symbol'")

  private def skipSpace(): Unit = while (position < text.length && text(position).isWhitespace) position += 1

  private def peek: Char = if (position < text.length) text(position) else '\u0000'

  private def here: LineLocation = LineLocation(text.substring(0, position).count(_ == '\n') + 1, position - text.lastIndexOf('\n', position - 1))

  private def fail(message: String): Nothing = throw new LocatableException(here, s"$message at $here")
}

object Parser {
  def apply(text: String): Parser = new Parser(text)
}
