/*
 * A SAX XMLReader that also reports a document name and takes an XmlWriterHandler.
 */
package com.fenvedex.xml;

import org.xml.sax.XMLReader;

public interface XmlHandlerReader extends XMLReader {

    String resolveEntity(String suffix);

    String getDocumentName();

    void setOutputHandler(XmlWriterHandler handler);

}
