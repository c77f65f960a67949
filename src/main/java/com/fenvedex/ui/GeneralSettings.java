/*
 * Holds the general explorer preferences read from the general child of a settings XML node and
 * written back by toXml. It also provides helpers that re-map text between the configured encoding
 * and ISO8859_1, one byte per character.
 */
package com.fenvedex.ui;

import java.io.UnsupportedEncodingException;

/**
 * General Explorer settings
 */
public final class GeneralSettings {

    private boolean autoLoad;
    private boolean darkerOpen;
    private boolean defaultTable;
    private String classpath, encoding;

    /**
     * Reads the general child; boolean keys that are absent default to auto-load true, darker-open
     * true and default-table false.
     */
    GeneralSettings(XmlNode x) {
        x = x.getChild("general");

        autoLoad = x.getBoolean("auto-load", true);
        darkerOpen = x.getBoolean("darker-open", true);
        defaultTable = x.getBoolean("default-table", false);
        encoding = x.getString("encoding");
        classpath = x.getString("classpath");
    }

    public XmlNode toXml() {
        XmlNode x = new XmlNode("general");

        x.setBoolean("auto-load", autoLoad);
        x.setBoolean("darker-open", darkerOpen);
        x.setBoolean("default-table", defaultTable);
        // A null encoding or classpath is left out of the XML rather than written.
        if (encoding != null) {
            x.setString("encoding", encoding);
        }
        if (classpath != null) {
            x.setString("classpath", classpath);
        }

        return x;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public boolean isAutoLoad() {
        return autoLoad;
    }

    public void setDarkerOpen(boolean darkerOpen) {
        this.darkerOpen = darkerOpen;
    }

    public boolean isDarkerOpen() {
        return darkerOpen;
    }

    public void setDefaultTable(boolean defaultTable) {
        this.defaultTable = defaultTable;
    }

    public boolean isDefaultTable() {
        return defaultTable;
    }

    public void setClasspath(String classpath) {
        this.classpath = classpath;
    }

    public String getClasspath() {
        return classpath;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * Turns the text into bytes in the configured encoding and reads each byte back as one
     * ISO8859_1 character; with UTF-8, 'é' becomes the two characters 'Ã©'. With no encoding set,
     * or with an unknown encoding name, the text comes back unchanged.
     */
    public String decodeString(String text) {
        String encoding = this.encoding;

        if (encoding == null) {
            return text;
        }

        try {
            return new String(text.getBytes(encoding), "ISO8859_1");
        } catch (UnsupportedEncodingException ex) {
            return text;
        }
    }

    /**
     * Inverse of decodeString: each character is taken as one ISO8859_1 byte, and the bytes are
     * decoded with the configured encoding, so 'Ã©' under UTF-8 gives back 'é'. Null stays null.
     */
    public String encodeString(String value) {
        if (value == null) {
            return null;
        }

        String encoding = this.encoding;

        if (encoding == null) {
            return value;
        }

        try {
            value = new String(value.getBytes("ISO8859_1"), encoding);
        } catch (UnsupportedEncodingException ex) {
            // keep the original value
        }

        return value;
    }

    public Character decodeCharacter(Character c) {
        // Only the first character of the decoded string is kept, so 'é' under UTF-8 yields 'Ã'.
        return new Character(decodeString(c.toString()).charAt(0));
    }

    public Character encodeCharacter(Character c) {
        return new Character(encodeString(c.toString()).charAt(0));
    }
}
