package com.fenvedex.xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A SAX XMLReader over the JDK parser. An entity resolved to a source with no stream and no
 * system id reads as empty, so a missing DTD resource does not stop the parse.
 */
public class XmlReader extends XMLFilterImpl {

    public XmlReader() {
        try {
            setParent(SAXParserFactory.newInstance().newSAXParser().getXMLReader());
        } catch (Exception x) {
            throw new IllegalStateException("No XML parser: " + x);
        }
    }

    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        InputSource source = super.resolveEntity(publicId, systemId);
        if (source != null && source.getByteStream() == null && source.getCharacterStream() == null
                && source.getSystemId() == null) {
            source.setCharacterStream(new StringReader(""));
        }
        return source;
    }
}
