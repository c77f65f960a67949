/*
 * Turns a query's text parts (imports, parameter and variable declarations, filter and ordering)
 * into an expression tree, then binds parameter values and runs it. `compile` must run first. It
 * stores the store, session and type registry, and collects import prefixes and a short-name map.
 * Parameters and variables go into two singly linked `QueryVariable` lists, newest first. It then
 * resolves the candidate type, parses the filter and ordering into `rootNode`, and drops the
 * import state. Later, `execute` binds values and reads the result collection from the root node,
 * and `buildCandidateTree` joins the candidate source with one source per declared variable.
 */
package com.fenvedex.query;

import com.fenvedex.cache.ObjectSession;
import com.fenvedex.index.IndexService;
import com.fenvedex.io.TypeCodes;
import com.fenvedex.collections.CharBuffer;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.jdo.QueryImpl;
import com.fenvedex.jdo.QueryParsingException;
import com.fenvedex.jdo.QueryUnresolvedException;
import com.fenvedex.meta.HandleRegistry;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.meta.UserClassMeta;
import com.fenvedex.meta.accessor.PrimitiveType;
import com.fenvedex.field.collection.OtherType;
import com.fenvedex.query.ast.Expression;
import com.fenvedex.query.ast.FieldNode;
import com.fenvedex.query.ast.OrderByNode;
import com.fenvedex.query.ast.SelectNode;
import com.fenvedex.query.ast.VariableNode;
import com.fenvedex.query.cursor.CollectionCursor;
import com.fenvedex.query.cursor.Cursor2;
import com.fenvedex.query.cursor.JoinCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/*
 * Token type codes used by the parsing methods:
 * 12 = '*', 21 = '[', 22 = ']', 23 = ',', 24 = '.', 25 = ';', 26 = identifier.
 */
public final class QueryCompiler implements com.fenvedex.meta.accessor.TypeCodes, TypeCodes {
    
    // store
    public IndexService store;

    // session
    public ObjectSession storage;

    // id
    public long queryId;
    
    // type manager
    private HandleRegistry typeResolver;
    
    // query command
    private transient QueryImpl query;
    
    // query ast root expression
    private Expression rootNode;

    // query parameters
    private QueryVariable parameters;
    
    // 'this' variable descriptor
    private QueryVariable thisVariable;
    
    // query variables
    private QueryVariable variables;
    
    // package prefixes from query imports  
    private transient ArrayList imports = new ArrayList();
    
    // map for query class imports
    private transient HashMap importedClasses;
    
    /**
     * Returns the type registry used by the compiler.
     */
    public HandleRegistry getTypeResolver() {
        return typeResolver;
    }
    
    /**
     * Returns the compiled query.
     */
    public QueryImpl getQuery() {
        return query;
    }
    
    /*
     * Compiles query object model by parsing the query string and filter strings from query.
     * Also prepares parameters and variables.
     */
    public void compile(IndexService store, ObjectSession storage, QueryImpl query, boolean skipOrdering) {
        // These fields are set before any parsing because the `QueryVariable` constructor reads
        // `owner.storage`, and `parseType` and `resolveType` need `typeResolver`.
        this.store = store;
        this.storage = storage;
        typeResolver = storage.getMetaData();
        this.query = query;
        QueryTokenizer tokenizer = new QueryTokenizer();
        QueryFilterBuilder builder = new QueryFilterBuilder();
        String className = query.getCandidateClassName();
        // For a candidate class "com.acme.Item" the prefix "com.acme." is added first, so it
        // always sits at index 0 of `imports`; a null name gives i = 0 and a name without a dot
        // gives -1, and neither adds anything.
        int i = className != null ? className.lastIndexOf(".") : 0;
        if (i > 0) {
            imports.add(className.substring(0, i + 1));
        }
        // Imports are parsed before parameters and variables so that the types in those
        // declarations can resolve through them.
        String s = query.getImports();
        if (s != null) {
            parseImports(s, tokenizer);
        }
        s = query.getParameters();
        if (s != null) {
            parseParameters(s, tokenizer);
        }
        s = query.getVariables();
        if (s != null) {
            parseVariables(s, tokenizer);
        }
        if (className == null) {
            className = "java.lang.Object";
        }
        // For a name it cannot find, `resolveType` returns an `OtherType` placeholder, so an
        // unknown candidate class takes the else branch, leaving `thisVariable` null and making
        // `execute` return an empty list.
        ObjectType type = resolveType(className);
        if (type != null && !(type instanceof OtherType)) {
            // The candidate class name is passed as given, together with the query's subclass
            // flag; `QueryVariable` records a separate declared type only when this name differs
            // from the resolved type's class name.
            thisVariable = new QueryVariable(this, "this", type, false, false, 
                    query.getCandidateClassName(), query.hasSubclasses());
            Expression filter = null;
            String filterStr = query.getFilter();
            // A blank or whitespace-only filter means no filter, so `filter` stays null.
            if (filterStr != null && filterStr.trim().length() != 0) {
                tokenizer.tokenize(filterStr, "filter");
                filter = builder.parse(tokenizer);
                // Any token left after the filter expression is an error, so extra trailing text
                // is rejected rather than ignored.
                Token token = tokenizer.nextToken(false);
                if (token != null) {
                    throwUnexpected(token, "filter");
                }
            }
            if (skipOrdering) {
                // With `skipOrdering` the root is the bare filter, which may be null, and no
                // `SelectNode` is built.
                rootNode = filter;
            } else {
                OrderByNode order = null;
                String orderStr = query.getOrdering();
                if (orderStr != null && orderStr.trim().length() != 0) {
                    tokenizer.tokenize(orderStr, "ordering");
                    order = parseOrdering(orderStr, tokenizer, builder);
                }
                rootNode = new SelectNode(filter, order);
            }
            // Binding runs while the import state still exists; `resolveType`, reached through
            // `resolveIdentifier`, reads `imports` and `importedClasses`, which are cleared just
            // below.
            if (filter != null) {
                filter.bind(this);
            }
            if (rootNode != null) {
                rootNode.setContext(this);
            }
            // Import state is needed only during compilation and is released here.
            imports = null;
            importedClasses = null;
        } else {
            thisVariable = null;
        }
    }
    
    /*
     * Parses query parameters list.
     */
    private void parseParameters(String queryStr, QueryTokenizer tokenizer) {
        tokenizer.tokenize(queryStr, "parameters");
        // An empty parameter string declares no parameters.
        if (tokenizer.nextToken(false) == null) {
            return;
        }
        do {
            ObjectType parameterType = parseType(tokenizer, "parameters");
            String name = parseVariableName(tokenizer, "parameters");
            // Brackets after the name add array dimensions on top of any from `parseType`, so both
            // "int[] a" and "int a[]" declare an int array.
            while (tokenizer.nextIf(21) != null) {
                if (tokenizer.nextIf(22) == null) {
                    throwUnexpected(null, "parameters");
                }
                parameterType = parameterType.getArrayType();
            }
            QueryVariable variable = new QueryVariable(this, name, parameterType, true, false, null, true);
            // Prepending leaves the list in reverse declaration order; `bindParameters` depends on
            // this when it pairs list entries with array positions.
            variable.next = parameters;
            parameters = variable;
            // After each declaration only ',' or the end may follow; a ',' with nothing after it
            // ends the loop without an error.
            Token token = tokenizer.nextToken(true);
            if (token == null) {
                return;
            } else if (token.type != 23) {
                throwUnexpected(token, "parameters");
            }
        } while (tokenizer.nextToken(false) != null);
    }
    
    /*
     * Parses query variables list.
     */
    private void parseVariables(String queryStr, QueryTokenizer tokenizer) {
        tokenizer.tokenize(queryStr, "variables");
        if (tokenizer.nextToken(false) == null) {
            return;
        }
        do {
            ObjectType variablesType = parseType(tokenizer, "variables");
            // One type can carry several names separated by ','. `resultType` restarts from the
            // shared type for each name, so in "int a[], b" only a is an array.
            do {
                String name = parseVariableName(tokenizer, "variables");
                ObjectType resultType = variablesType;
                while (tokenizer.nextIf(21) != null) {
                    if (tokenizer.nextIf(22) == null) {
                        throwUnexpected(null, "variables");
                    }
                    resultType = resultType.getArrayType();
                }
                // Variables are flagged as variables, not parameters, and always include
                // subclasses.
                QueryVariable variable = new QueryVariable(this, name, resultType, false, true, null, true);
                variable.next = variables;
                variables = variable;
            } while (tokenizer.nextIf(23) != null);
            // Declaration groups are separated by ';', and a trailing ';' before the end is
            // accepted.
            Token token = tokenizer.nextToken(true);
            if (token != null && token.type != 25) {
                throwUnexpected(token, "variables");
            }
            if (tokenizer.nextToken(false) == null) {
                return;
            }
        } while (true);
    }

    /*
     * Parses a type expression, build by the following tokens:
     * identifier ('.' identifier)* ('[' ']')*  
     */
    private ObjectType parseType(QueryTokenizer tokenizer, String context) {
        // The registry hands out a reset buffer in which the dotted name is assembled.
        CharBuffer nameBuffer = typeResolver.resetCursor();
        Token token;
        do {
            token = tokenizer.nextToken(true);
            // Every segment of a dotted name must be an identifier token, so "a..b" or a trailing
            // '.' fails here.
            if (token == null || token.type != 26) {
                throwUnexpected(token, context);
            }
            if (nameBuffer.length != 0) {
                nameBuffer.appendChar('.');
            }
            nameBuffer.appendString(token.text);
        } while (tokenizer.nextIf(24) != null);
        // The name is copied to a String before `resolveType`, which itself calls `resetCursor` on
        // the same registry.
        String name = nameBuffer.toString();
        int dim = 0;
        // Dimensions are counted first, and the base type is resolved before being wrapped;
        // "java.util.Date[][]" resolves "java.util.Date" and then calls `getArrayType` twice.
        while (tokenizer.nextIf(21) != null) {
            if (tokenizer.nextIf(22) == null) {
                throwUnexpected(null, context);
            }
            dim++;
        }
        ObjectType type = resolveType(name);
        if (type == null) {
            throwParsingError(-1, context, "Unknown type '" + name + "'");
        }
        while ((dim--) > 0) {
            type = type.getArrayType();
        }
        return type;
    }

    /*
     * Parses a variable name from token string.
     */
    private String parseVariableName(QueryTokenizer tokenizer, String context) {
        Token token = tokenizer.nextToken(true);
        // A name must be a single identifier, must not be "this", and must not repeat any variable
        // or parameter name; because parameters are parsed first, a variable cannot reuse a
        // parameter's name.
        if (token == null || token.type != 26) {
            throwUnexpected(token, context);
        }
        String name = token.text;
        if ("this".equals(name)) {
            throwUnexpected(token, context);
        }
        if (findVariable(name) != null) {
            throwUnexpected(token, context);
        }
        return name;
    }

    /*
     * Parses ordering fields list.
     */
    private OrderByNode parseOrdering(String query2, QueryTokenizer tokenizer, QueryFilterBuilder builder) {
        // The grammar is expression followed by an optional "ascending" or "descending", with
        // entries separated by ','.
        OrderByNode order = new OrderByNode();
        Token token;
        do {
            // Each entry is parsed with the same builder as the filter and appended to the order
            // node through `addTo`.
            Expression expr = builder.parse(tokenizer);
            expr.addTo(order);
            token = tokenizer.nextToken(true);
            if (token != null) {
                // The direction keywords are matched case-insensitively; "ascending" is only
                // consumed and changes nothing.
                if ("ascending".equalsIgnoreCase(token.text)) {
                    token = tokenizer.nextToken(true);
                } else if ("descending".equalsIgnoreCase(token.text)) {
                    // A descending entry is marked by setting the expression's `resolved` flag to
                    // true.
                    expr.resolved = true;
                    token = tokenizer.nextToken(true);
                }
            }
            if (token == null) {
                return order;
            } else if (token.type != 23) {
                throwUnexpected(token, "ordering");
            }
        } while (true);
    }
    
    /*
     * Builds full qualified type names from query imports.
     */
    private void parseImports(String queryStr, QueryTokenizer tokenizer) {
        // Statements have the form "import a.b.C" or "import a.b.*", separated by ';'.
        tokenizer.tokenize(queryStr, "imports");
        if (tokenizer.nextToken(false) == null) {
            return;
        }
        do {
            // Each statement starts from a freshly reset buffer.
            CharBuffer nameBuffer = typeResolver.resetCursor();
            Token token = tokenizer.nextToken(true);
            // The keyword must be exactly "import"; unlike the ordering keywords, the match is
            // case-sensitive.
            if (token == null || !"import".equals(token.text)) {
                throwUnexpected(token, "imports");
            }
            token = tokenizer.nextToken(true);
            if (token == null || token.type != 26) {
                throwUnexpected(token, "imports");
            }
            nameBuffer.appendString(token.text);
            while (tokenizer.nextIf(24) != null) {
                // A '*' after a '.' turns the statement into a package prefix with a trailing dot,
                // so "import com.acme.*" adds "com.acme." unless it is already listed.
                if (tokenizer.nextIf(12) == null) {
                    token = tokenizer.nextToken(true);
                    if (token == null || token.type != 26) {
                        throwUnexpected(token, "imports");
                    }
                    nameBuffer.appendChar('.');
                    nameBuffer.appendString(token.text);
                } else {
                    nameBuffer.appendChar('.');
                    String name2 = nameBuffer.toString();
                    if (!imports.contains(name2)) {
                        imports.add(name2);
                    }
                    // A null buffer marks the statement as a wildcard, so no single-class import
                    // is registered for it.
                    nameBuffer = null;
                    break;
                }
            }
            if (nameBuffer != null) {
                // For a single-class import such as "com.acme.Item", the full dotted name goes to
                // `registerImport`.
                registerImport(nameBuffer.toString(), token);
            }
            // Each statement must be followed by ';' or the end of input; a trailing ';' ends the
            // loop.
            token = tokenizer.nextToken(true);
            if (token == null) {
                return;
            } else if (token.type != 25) {
                throwUnexpected(token, "imports");
            }
        } while (tokenizer.nextToken(false) != null);
    }

    /*
     * Registers specific class imports.
     */
    private void registerImport(String name, Token token) {
        // The short name is the text after the last '.'; a name with no dot registers nothing.
        int i = name.lastIndexOf(".");
        if (i >= 0) {
            // The map is created lazily, so a null map means no single-class imports were given.
            if (importedClasses == null) {
                importedClasses = new HashMap();
            }
            String shortName = name.substring(i + 1);
            String existingName = (String) importedClasses.get(shortName);
            // When two different imports share a short name, the import is reported as ambiguous.
            if (existingName != null && !existingName.equals(name)) {
                throw ErrorMgr.newUserException("ambiguous class import: '" + name + "' and '" + existingName + "'");
            } else {
                // Importing the same full name twice maps the short name to the same value again,
                // which is harmless.
                importedClasses.put(shortName, name);
            }
        }    
    }
    
    /**
     * Returns type descriptor for the given type code.
     */
    public ObjectType typeFromCode(int typeCode) {
        // The type code is mapped through `PrimitiveType` to a primitive class, whose handle the
        // registry returns.
        return typeResolver.getHandleForClass(PrimitiveType.forTypeCode(typeCode).getPrimitiveClass(), true);
    }
    
    /*
     * Resolves and returns type descriptor for the given type name.
     */
    public ObjectType resolveType(String typeName) {
        ObjectType result = null;
        // Only unqualified names go through the java.lang, import and prefix search; dotted names
        // go straight to the full lookup below.
        if (typeName.indexOf('.') < 0) {
            CharBuffer nameBuffer = typeResolver.resetCursor();
            // java.lang is tried first, so "String" resolves to java.lang.String even if an import
            // offers another String.
            nameBuffer.appendString("java.lang.");
            nameBuffer.appendString(typeName);
            String name2 = nameBuffer.toString();
            result = typeResolver.getHandleForName(name2, false);
            if (result != null) {
                return result;
            }
            // A single-class import is used before any wildcard prefix is tried.
            if (importedClasses != null) {
                String className = (String) importedClasses.get(typeName);
                if (className != null) {
                    return typeResolver.getHandleForName(className, true);
                }
            }
            // Prefixes are tried from the last added. If several imports match, the name is reported
            // as ambiguous; the candidate class's own package (the first prefix) gives way to them.
            for (int i = imports.size(); i > 0; ) {
                nameBuffer = typeResolver.resetCursor();
                nameBuffer.appendString(imports.get(--i).toString());
                nameBuffer.appendString(typeName);
                name2 = nameBuffer.toString();
                ObjectType type = typeResolver.getHandleForName(name2, false);
                if (type != null) {
                    if (result == null) {
                        result = type;
                    } else if (i > 0) {
                        throw ErrorMgr.newUserException("ambiguous name: '" + result.getClassName2() + 
                                "' and '" + type.getClassName2() + "' and '");
                    }
                }
            }
            if (result != null) {
                return result;
            }
        }
        // This full lookup serves qualified names and unqualified names that nothing matched; if
        // it finds nothing, an `OtherType` placeholder is returned, so the method does not return
        // null here.
        result = typeResolver.getHandleForName(typeName, true);
        if (result == null) {
            result = new OtherType(typeResolver, typeName, -1);
        }
        return result;
    }

    public QueryVariable getThisVariable() {
        return thisVariable;
    }
    
    public QueryVariable getVariables() {
        return variables;
    }
    
    /*
     * Resolves identifier.
     */
    public QueryVariable resolveIdentifier(VariableNode variableNode) {
        String name = variableNode.text;
        // Lookup order is declared names (this, variables, parameters), then fields of the
        // candidate class, then type names.
        QueryVariable variable = findVariable(name);
        if (variable != null) {
            // `useCount` counts how many identifier nodes resolved to this variable.
            variable.useCount++;
            // The node takes the variable's type and shares its binder value, so values bound
            // later through the binder reach the node.
            variableNode.setValueAndType(variable.type, variable.binder);
            return variable;
        }
        // The cast requires the candidate type to be a `UserClassMeta`.
        if (((UserClassMeta) thisVariable.type).getFieldByName(name) != null) {
            FieldNode fieldNode = variableNode.toFieldNode();
            Expression parent = variableNode.getParent();
            // If the identifier was the whole expression it has no parent, so the new field node
            // becomes the root.
            if (parent == null) {
                rootNode = fieldNode;
            } else {
                parent.replaceChild(variableNode, fieldNode);
            }
            // The replacement node is bound and given this compiler as context here.
            fieldNode.bind(this);
            fieldNode.setContext(this);
        } else {
            // Otherwise the identifier is tried as a type name, for example "String" resolves to
            // java.lang.String, and the node text is replaced with the full class name.
            ObjectType type = resolveType(name);
            if (type != null && !(type instanceof OtherType)) {
                variableNode.text = type.getClassName2();
                // type identifier state
                variableNode.state = 4;
            } else {
                // An identifier that is not a variable, field or known type is reported through
                // the node.
                variableNode.reportError("Unknown identifier '" + name + "'");
            }
        }
        // Only a variable match returns a value; the field and type cases return null.
        return null;
    }

    /*
     * Searches variable by name.
     */
    private QueryVariable findVariable(String name) {
        // "this" is checked before the lists, and it returns null until `compile` has set
        // `thisVariable`.
        if ("this".equals(name)) {
            return thisVariable;
        }
        // Variables are searched before parameters, though `parseVariableName` keeps their names
        // distinct.
        for (QueryVariable var = variables; var != null; var = var.next) {
            if (name.equals(var.name)) {
                return var;
            }
        }
        for (QueryVariable var = parameters; var != null; var = var.next) {
            if (name.equals(var.name)) {
                return var;
            }
        }
        return null;
    }
    
    /*
     * Removes a variable from the variables list.
     */
    public void removeVariable(QueryVariable variable) {
        if (variables == null) {
            // Removing from an empty list is treated as an internal error.
            throw ErrorMgr.newInternalException();
        }
        // The head is unlinked directly; otherwise the list is walked. A variable not in the list
        // leaves it unchanged, and the removed variable keeps its own `next` link.
        if (variables != variable) {
            for (QueryVariable var = variables; var.next != null; var = var.next) {
                if (var.next == variable) {
                    var.next = var.next.next;
                    break;
                }
            }
        } else {
            variables = variables.next;
        }
    }
    
    /*
     * Builds source expression AST (join cursor) including candidates for the 'this'
     * variable and all other query variables.
     */
    public Cursor2 buildCandidateTree() {
        Cursor2 tree;
        Object candidates = query.getCandidates();
        // A String candidate means the candidate class's extent, which `QueryVariable` builds as
        // its source.
        if (candidates instanceof String) {
            tree = thisVariable.createSource();
        } else if (candidates instanceof Collection) {
            Collection collection = (Collection) candidates;
            // A Collection candidate is wrapped so that its elements become the candidates for
            // 'this'.
            tree = new CollectionCursor(thisVariable, query.getCandidateClass(), collection);
        } else {
            // Any other candidates object is reported as an error on the root node, and no tree is
            // built.
            rootNode.reportError("Wrong type of variable 'this'");
            return null;
        }
        if (variables != null) {
            // With variables declared as a, b, the list is b, a and the array has length 3. b goes
            // to slot 2, a to slot 1, and the candidate source to slot 0, so the join follows
            // declaration order.
            Cursor2[] sources = new Cursor2[countVariables(variables) + 1];
            int i = sources.length;
            for (QueryVariable var = variables; var != null; var = var.next) {
                sources[--i] = var.createSource();
            }
            sources[0] = tree;
            tree = new JoinCursor(sources);
        }
        return tree;
    }
    
    /*
     * Binds each parameter to its value.
     */
    private void bindParameters(Object parameters) {
        // A null argument is valid only when no parameters are declared.
        if (parameters != null) {
            if (parameters instanceof Object[]) {
                Object[] values = (Object[]) parameters;
                // Positional binding walks the reversed list from the end of the array. For
                // "String a, int b" with values {x, y}, b gets `values[1]` = y and a gets
                // `values[0]` = x.
                int i = values.length;
                checkParameterCount(i);
                for (QueryVariable var = this.parameters; var != null; var = var.next) {
                    bindParameter(var, values[--i]);
                }
            } else {
                // Any other non-null argument is cast to `Map` and values are looked up by
                // parameter name; a key that is absent gives null for that parameter, even when
                // the map's size matches.
                Map map = (Map) parameters;
                checkParameterCount(map.size());
                for (QueryVariable var = this.parameters; var != null; var = var.next) {
                    bindParameter(var, map.get(var.name));
                }
            }
        } else {
            checkParameterCount(0);
        }
    }
    
    /*
     * Checks that given number of parameter values match to the expected number.
     */
    private void checkParameterCount(int count) {
        // With 2 parameters declared, 3 values give "Too many" and 1 gives "Too few".
        int n = countVariables(parameters);
        if (count != n) {
            String msg = (count < n) ? "Too few parameter values for query execution" 
                    : "Too many parameter values for query execution";
            throw ErrorMgr.newUserException(msg);
        }
    }
    
    /*
     * Counts number of variables in the variables list. 
     */
    private int countVariables(QueryVariable var) {
        // Walks the `next` links from the given head; a null head counts as zero.
        int n = 0;
        while (var != null) {
            n++;
            var = var.next;
        }
        return n;
    }
    
    /*
     * Binds single query parameter to single value.
     */
    private void bindParameter(QueryVariable variable, Object value) {
        // Any runtime failure while storing the value is rethrown as a user exception naming the
        // parameter.
        try {
            variable.binder.setValue(value);
        } catch (RuntimeException e) {
            throw ErrorMgr.newUserException(
                    "Bad value for query parameter '" + variable.name + "'");
        }
    }

    /**
     * Executes query.
     */
    public Collection execute(Object parameters) {
        Collection result;
        // `thisVariable` is null when the candidate type did not resolve, and then no parameters
        // are checked.
        if (thisVariable != null) {
            bindParameters(parameters);
            // The boolean from `isValid` is discarded; the call runs before the result collection
            // is read from the root node's `valueType`.
            rootNode.isValid();
            result = (Collection) rootNode.valueType.getValue();
        } else {
            // An unresolved candidate type yields the shared immutable empty list.
            result = Collections.EMPTY_LIST;
        }
        return result;
    }

    /*
     * Throws query parsing exception.
     */
    static public void throwUnexpected(Token token, String subquery) {
        // Running out of tokens is reported as "Unexpected end" with position -1.
        String msg = (token != null) ? ("Unexpected '" + token.text + "'") : "Unexpected end";
        int pos = (token != null) ? token.position : -1;
        throw new QueryParsingException(msg, pos, subquery);
    }

    /*
     * Throws query parsing exception.
     */
    static public void throwParsingError(int pos, String subquery, String error) {
        throw new QueryParsingException(error, pos, subquery);
    }
    
    /*
     * Throws unresolved query error.
     */
    static public void throwUnresolved(int position, String subquery, String errorMessage, 
            String identifier, ObjectType type) {
        throw new QueryUnresolvedException(errorMessage, position, subquery, identifier, type);
    }

    /** 
     * Returns query ast.
     */
    public Expression getRootNode() {
        return rootNode;
    }
    
}
