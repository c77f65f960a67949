/*
 * Singleton that holds the explorer's UI settings, loaded from an XML file in the config
 * directory. The constructor parses the file's "explorer" element and builds four setting sections
 * from it. reload swaps in a freshly read instance, and save writes the four sections back to the
 * same file.
 */
package com.fenvedex.ui;

public final class ExplorerConfig {

    private static final PathResolver configFile = new PathResolver(Text.configDir, "exolorer.xml");

    /**
     * reload replaces this object. The static getters always read the current one, but references
     * taken earlier keep the old values.
     */
    private static ExplorerConfig instance = new ExplorerConfig();

    private final Settings settings;
    private final WindowBounds windowSettings;
    private final StyleSet sessionSettings;
    private final ViewSet viewSettings;

    public static ExplorerConfig getInstance() {
        return instance;
    }

    public static Settings getSettings() {
        return instance.settings;
    }

    public static WindowBounds getWindowSettings() {
        return instance.windowSettings;
    }

    public static StyleSet getSessionSettings() {
        return instance.sessionSettings;
    }

    public static ViewSet getViewSettings() {
        return instance.viewSettings;
    }

    private ExplorerConfig() {
        XmlNode root;
        try {
            String content = TypeNames.readText(configFile.getFile());
            XmlDocument document = new XmlDocument(content, configFile);
            root = new XmlParser(document).parse().getChild("explorer");
        } catch (Exception e) {
            // A missing or unreadable file falls back to an empty node, so every section is still
            // built.
            root = XmlNode.EMPTY;
        }
        settings = new Settings(root);
        windowSettings = new WindowBounds(root);
        sessionSettings = new StyleSet(root);
        viewSettings = new ViewSet(root);
    }

    public static void reload() {
        instance = new ExplorerConfig();
    }

    public final void save() {
        XmlNode root = new XmlNode("explorer");
        root.add(windowSettings.toXml());
        root.add(settings.toXml());
        root.add(sessionSettings.toXml());
        root.add(viewSettings.toXml());
        root.save(configFile);
    }
}
