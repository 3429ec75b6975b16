package ch.uzh.ifi.seal.lisa.module.parser

import ch.uzh.ifi.seal.lisa.core.computation.Domain

/**
 * Python's own parse tree: a node's label is its class name, followed by its parent's field name
 * where it stands in a list field.
 */
object PythonNativeParseTree extends Domain {
  override val mapping = Map(
    'file ->        Set("Module"),
    'class ->       Set("ClassDefbody"),
    'method ->      Set("FunctionDefbody", "AsyncFunctionDefbody"),
    'parameter ->   Set("argargs", "argposonlyargs", "argkwonlyargs"),
    'variable ->    Set("Nametargets"),
    'call ->        Set("Call", "Callargs", "Callelts", "Callvalues"),
    'decorator ->   Set("Namedecorator_list", "Attributedecorator_list", "Calldecorator_list"),
    'branch ->      Set("Ifbody", "Iforelse", "Forbody", "Whilebody", "Trybody", "ExceptHandlerhandlers", "IfExp"),
    'idiomatic ->   Set("ListComp", "ListCompargs", "DictComp", "SetComp", "GeneratorExp", "GeneratorExpargs",
                        "Lambda", "Lambdaargs", "Withbody", "Yield", "YieldFrom"))
}
