/*
 * Small XPath helpers: compile an expression, then evaluate it against a DOM node as a node list
 * or as a string.
 */
package name.selvaza.building.gradle_plugins.utils

import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathExpression
import javax.xml.xpath.XPathFactory
import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * Each call creates a new factory and XPath object. The compiled expression can then be evaluated
 * against many nodes.
 */
public fun compileXPath(expression: String): XPathExpression = XPathFactory.newInstance().newXPath().compile(expression)

public fun XPathExpression.evaluateAsNodeList(node: Node): NodeList = evaluate(node, XPathConstants.NODESET) as NodeList

/**
 * Gives "" when nothing matches.
 */
public fun XPathExpression.evaluateAsString(node: Node): String = evaluate(node, XPathConstants.STRING) as String

public fun NodeList.isNotEmpty(): Boolean = length > 0
