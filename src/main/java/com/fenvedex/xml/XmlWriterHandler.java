package com.fenvedex.xml;

import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A SAX ContentHandler that may replace the Writer, both for the whole output and for each
 * element.
 */
public interface XmlWriterHandler extends ContentHandler {

    /**
     * Return the writer to use instead of the given one.
     */
    Writer openWriter(Writer output) throws SAXException;

    /**
     * Return the writer to use for an element, instead of the given one.
     */
    Writer writeElement(String eUri, String eLName, String qName, Attributes attribs, Writer output) throws SAXException;

}
