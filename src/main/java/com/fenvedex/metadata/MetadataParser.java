/*
 * Turns a JDO metadata XML document into ClassMetadata entries by acting as its own SAX content,
 * error and entity handler. startElement pushes each tag name onto a stack and dispatches to a
 * handler for that tag. endElement pops the name, checks that the closing tag matches and clears
 * the package, class or field context it ends. A class goes into the caller's map, keyed by dotted
 * name, as soon as its start tag is seen; fields, containers and indexes attach to whichever class
 * and field are open. A bad value or structure aborts the parse with a SAXParseException that
 * carries the locator.
 */
package com.fenvedex.metadata;

import com.fenvedex.meta.accessor.PrimitiveType;
import com.fenvedex.xml.XmlReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

final class MetadataParser implements ContentHandler, ErrorHandler, EntityResolver {
    /**
     * The caller's map from dotted class name to ClassMetadata; parse binds it before reading
     * starts.
     */
    private Map packages;
    private Locator locator;
    
    /**
     * Names of the open elements, innermost on top; error messages read the top to name the
     * offending tag.
     */
    private Stack elementStack = new Stack();
    private String currentPackage;
    private ClassMetadata currentClass;
    private FieldMetadata currentField;
    /**
     * Set once a collection, map or array appears inside the current field and cleared only when
     * that field ends, so each field allows one container.
     */
    private boolean inContainer;
    private String currentElementName;
    /**
     * Kept as a field so that an IllegalArgumentException thrown by a setter can be reported with
     * the value that caused it.
     */
    private String currentValue;
    
    /**
     * parse does not clear state left by an earlier call; the registry creates a fresh parser for
     * each stream.
     */
    void parse(InputStream is, Map metadata) throws Exception {
        packages = metadata;
        XMLReader xmlReader = new XmlReader();
        xmlReader.setContentHandler(this);
        xmlReader.setErrorHandler(this);
        xmlReader.setEntityResolver(this);
        xmlReader.parse(new InputSource(is));
    }

    private void handleJdo() throws SAXException {
        // Runs after the push, so a size above one means jdo is nested inside another element.
        int size = elementStack.size();
        if (size > 1) {
            failUnexpectedElement();
        }
    }

    private void handlePackage(Attributes attributes) throws SAXException {
        int size = elementStack.size();
        // The stack already holds this tag, so the deciding test is currentPackage: packages
        // cannot nest.
        if (size == 0 || currentPackage != null) {
            failUnexpectedElement();
        }
        String name = getNameAttribute(attributes);
        currentPackage = name;
    }
    
    private void handleClass(Attributes attributes) throws SAXException {
        int size = elementStack.size();
        if (size == 0 || currentClass != null) {
            failUnexpectedElement();
        }
        
        String name = getNameAttribute(attributes);
        // An empty or blank package name leaves the class name unqualified.
        if (currentPackage != null && currentPackage.trim().length() > 0) {
            name = currentPackage + "." + name;
        }
        
        name = name.replace('$', '.');
        currentClass = new ClassMetadata(name);
        // Registered on the start tag; a later class with the same dotted name replaces the
        // earlier entry in the map.
        packages.put(name, currentClass);
        
        // Attributes are read from last to first; the order does not matter because each one sets
        // a different property.
        for (int i = attributes.getLength(); i-- > 0; ) {
            currentElementName = attributes.getQName(i);

            if (currentElementName.equals("name")) { // already handled
                
            } else {
                currentValue = attributes.getValue(i);
                
                if (currentElementName.equals("identity-type")) {
                    currentClass.setIdentityType(currentValue);
                } else if (currentElementName.equals("objectid-class")) {
                    currentClass.setObjectIdClass(currentValue);
                } else if (currentElementName.equals("requires-extent")) {
                    currentClass.setRequiresExtent(parseBoolean(currentValue));
                } else if (currentElementName.equals("persistence-capable-superclass")) {
                    currentClass.setSuperclass(currentValue);
                } else {
                    failUnexpectedAttribute(currentElementName);
                }
            }
        }
    }

    private void handleField(Attributes attributes) throws SAXException {
        // A field must sit inside a class and cannot be nested in another field.
        if (currentClass == null || currentField != null) {
            failUnexpectedElement();
        }

        String name = getNameAttribute(attributes);
        currentField = new FieldMetadata(name);
        currentClass.addField(currentField);
        
        for (int i = attributes.getLength(); i-- > 0; ) {
            currentElementName = attributes.getQName(i);

            if (currentElementName.equals("name")) { // already handled
                
            } else {
                currentValue = attributes.getValue(i);
                
                // An unknown modifier, an unknown null-value word or non-boolean text throws
                // IllegalArgumentException, which startElement reports together with currentValue.
                if (currentElementName.equals("persistence-modifier")) {
                    currentField.setPersistenceModifier(currentValue);
                } else if (currentElementName.equals("primary-key")) {
                    currentField.setPrimaryKey(parseBoolean(currentValue));
                } else if (currentElementName.equals("null-value")) {
                    currentField.setNullValue(currentValue);
                } else if (currentElementName.equals("default-fetch-group")) {
                    currentField.setDefaultFetchGroup(parseBoolean(currentValue));
                } else if (currentElementName.equals("embedded")) {
                    currentField.setEmbedded(parseBoolean(currentValue));
                } else {
                    failUnexpectedAttribute(currentElementName);
                }
            }
        }
    }
    
    private void handleCollection(Attributes attributes) throws SAXException {
        if (currentField == null || inContainer) {
            failUnexpectedElement();
        }
        
        inContainer = true;

        for (int i = attributes.getLength(); i-- > 0; ) {
            currentElementName = attributes.getQName(i);
            currentValue = attributes.getValue(i);
            ElementMetadata element = currentField.getElement(true);

            if (currentElementName.equals("element-type")) {
                // support automatic package extension:
                String typeName = currentClass.getName();
                // Example: in class a.b.C, element-type Item becomes a.b.Item. Names that already
                // contain a dot, or that PrimitiveType.forName resolves, are kept as given.
                if (currentValue.indexOf('.') < 0 && typeName.indexOf('.') >= 0) { 
                    if (PrimitiveType.forName(currentValue, true) == null) {
                        currentValue = typeName.substring(0, typeName.lastIndexOf('.')+1) + currentValue;
                    }
                }
                element.setTypeName(currentValue);
            } else if (currentElementName.equals("embedded-element")) {
                element.setEmbedded(parseBoolean(currentValue));
            } else {
                failUnexpectedAttribute(currentElementName);
            }
        }
    }
    
    private void handleMap(Attributes attributes) throws SAXException {
        if (currentField == null || inContainer) {
            failUnexpectedElement();
        }
        
        inContainer = true;

        for (int i = attributes.getLength(); i-- > 0; ) {
            currentElementName = attributes.getQName(i);
            currentValue = attributes.getValue(i);

            // Attributes are routed by substring: a name containing key goes to the key record and
            // one containing value goes to the element record, and only then is the exact name
            // checked. Unlike collection element types, key-type and value-type are stored without
            // package extension.
            if (currentElementName.indexOf("key") >= 0) {
                ElementMetadata key = currentField.getKey(true);
    
                if (currentElementName.equals("key-type")) {
                    key.setTypeName(currentValue);
                } else if (currentElementName.equals("embedded-key")) {
                    key.setEmbedded(parseBoolean(currentValue));
                } else {
                    failUnexpectedAttribute(currentElementName);
                }
                
            } else if (currentElementName.indexOf("value") >= 0) {
                ElementMetadata element = currentField.getElement(true);

                if (currentElementName.equals("value-type")) {
                    element.setTypeName(currentValue);
                } else if (currentElementName.equals("embedded-value")) {
                    element.setEmbedded(parseBoolean(currentValue));
                } else {
                    failUnexpectedAttribute(currentElementName);
                }
            } else {
                failUnexpectedAttribute(currentElementName);
            }
        }
    }

    private void handleArray(Attributes attributes) throws SAXException {
        if (currentField == null || inContainer) {
            failUnexpectedElement();
        }
        
        inContainer = true;

        for (int i = attributes.getLength(); i-- > 0; ) {
            currentElementName = attributes.getQName(i);
            currentValue = attributes.getValue(i);
            ElementMetadata element = currentField.getElement(true);
            // Arrays accept only the embedded-element attribute.
            if (currentElementName.equals("embedded-element")) {
                element.setEmbedded(parseBoolean(currentValue));
            } else {
                failUnexpectedAttribute(currentElementName);
            }
        }
    }

    private void handleExtension(Attributes attributes) throws SAXException {
        // Only objectdb extensions whose key is index or unique-index are acted on; any other
        // extension is ignored without error.
        if ("objectdb".equals(attributes.getValue("vendor-name"))) {
            String key = attributes.getValue("key");
            if ("index".equals(key) || "unique-index".equals(key)) {
                String idx = attributes.getValue("value");
                // An index extension must belong directly to a class, outside any field, and must
                // carry a value.
                if (currentClass == null || currentField != null || idx == null) {
                    failUnexpectedElement();
                } else {
                    if ("unique-index".equals(key)) {
                        // A trailing asterisk marks the index as unique in the stored string, for
                        // example value x becomes x*.
                        idx = idx + "*";
                    }
                    currentClass.addIndex(idx);
                }
            }
        }
    }
    
    
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    public void endPrefixMapping(String prefix) throws SAXException {
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        // The push comes first so that the handlers and failure messages see this tag on top of
        // the stack; tag names are compared without regard to case.
        elementStack.push(qName);
        
        try {
        
            if (qName.equalsIgnoreCase("jdo")) {
                handleJdo();
            } else if (qName.equalsIgnoreCase("package")) {
                handlePackage(attributes);
            } else if (qName.equalsIgnoreCase("class")) {
                handleClass(attributes);
            } else if (qName.equalsIgnoreCase("field")) {
                handleField(attributes);
            } else if (qName.equalsIgnoreCase("collection")) {
                handleCollection(attributes);
            } else if (qName.equalsIgnoreCase("map")) {
                handleMap(attributes);
            } else if (qName.equalsIgnoreCase("array")) {
                handleArray(attributes);
            } else if (qName.equalsIgnoreCase("extension")) {
                handleExtension(attributes);
            } else {
                failUnexpectedElement();
            }

        } catch (IllegalArgumentException iae) {
            // parseBoolean and the setters signal bad values with IllegalArgumentException, which
            // becomes a parse error naming the last attribute value read.
            throw new SAXParseException("Unexpected value '" + currentValue + "'", locator);
        }
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        String curr = (String)elementStack.pop();
        // The popped name must equal the closing tag exactly, with case significant here, unlike
        // the dispatch in startElement.
        if (!qName.equals(curr)) {
            throw new SAXParseException("Tag </"+curr+"> is expected and not </"+qName+">", locator);
        }
        
        if (qName.equalsIgnoreCase("package")) {
            currentPackage = null;
        } else if (qName.equalsIgnoreCase("class")) {
            currentClass = null;
        } else if (qName.equalsIgnoreCase("field")) {
            currentField = null;
            // Clearing inContainer here lets the next field declare its own container.
            inContainer = false;
        }
    }

    public void characters(char ch[], int start, int length) throws SAXException {
    }

    public void ignorableWhitespace(char ch[], int start, int length) throws SAXException {
    }

    public void processingInstruction(String target, String data) throws SAXException {
    }

    public void skippedEntity(String name) throws SAXException {
        
    }

    /**
     * Strict but case-insensitive: only true or false is accepted, and anything else throws and is
     * reported by startElement.
     */
    private boolean parseBoolean(String value) {
        if ("true".equalsIgnoreCase(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value)) {
            return false;
        } else {
            throw new IllegalArgumentException();
        }
    }
    
    private String getNameAttribute(Attributes attributes) throws SAXParseException {
        String name;
        
        name = attributes.getValue("name");
        if (name == null) {
            // Package, class and field all require a name, so a missing one is fatal and names the
            // open tag.
            throw new SAXParseException("Missing 'name' attribute in <" + elementStack.peek() + ">", locator);
        }
        return name;
    }

    private void failUnexpectedElement() throws SAXParseException {
        throw new SAXParseException("Unexpected element <" + elementStack.peek() + ">", locator);
    }

    private void failUnexpectedAttribute(String name) throws SAXParseException {
        throw new SAXParseException("Unexpected attribute '" + name + "'", locator);
    }
    
    public void error(SAXParseException exception) throws SAXException {
        throw exception;
    }

    public void fatalError(SAXParseException exception) throws SAXException {
        throw exception;
    }

    public void warning(SAXParseException exception) throws SAXException {
        // Warnings are rethrown too, so any diagnostic from the reader stops the parse.
        throw exception;
    }

    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        // Every external entity, whatever its public or system id, is answered with the DTD
        // bundled as a classpath resource.
        return new InputSource(getClass().getResourceAsStream("/com/fenvedex/jdo/jdo_1_0.dtd"));
    }
    
}
