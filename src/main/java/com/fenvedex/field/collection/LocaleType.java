/*
 * Encodes java.util.Locale values as three strings: language, country, variant. A static block
 * opens Locale's private fields through reflection so that readValue can fill a clone of the
 * default locale directly. If that fails, readValue builds the Locale through its public
 * constructor instead. Parsing from text splits on underscores, and a null parameter, or text that
 * yields no locale, falls back to a copy of the default locale.
 */
package com.fenvedex.field.collection;

import com.fenvedex.io.PackedBuffer;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Locale type.
 */
public final class LocaleType extends com.fenvedex.meta.ObjectType {

  private static Field languageField;
  private static Field countryField;
  private static Field variantField;
  private static Field hashcodeField;

  static {
    // Any failure while looking up or opening these fields is swallowed. The fields then stay
    // null, and readValue's catch path builds locales normally.
    try {
      Class clazz = Locale.class;
      languageField = clazz.getDeclaredField("language");
      languageField.setAccessible(true);
      countryField = clazz.getDeclaredField("country");
      countryField.setAccessible(true);
      variantField = clazz.getDeclaredField("variant");
      variantField.setAccessible(true);
      hashcodeField = clazz.getDeclaredField("hashcode");
      hashcodeField.setAccessible(true);
    }
    catch (Throwable le) {
    }
  }

  public LocaleType(com.fenvedex.meta.HandleRegistry p_registry) {
    super(p_registry, "java.util.Locale", 11);
  }

  public void writeValue(Object value, com.fenvedex.cache.CacheEntry cacheEntry,
    com.fenvedex.cache.ObjectGraphWriter writer) {
    Locale locale = (Locale)value;
    // The order is language, country, variant. Readers and the skip method depend on this exact
    // order.
    writer.writeString(locale.getLanguage());
    writer.writeString(locale.getCountry());
    writer.writeString(locale.getVariant());
  }

  public Object readValue(com.fenvedex.cache.CacheEntry cacheEntry, com.fenvedex.io.PackedBuffer p_payload,
    com.fenvedex.cache.ObjectSession session) {
    String lang = p_payload.readString();
    String ctry = p_payload.readString();
    String vari = p_payload.readString();
    try {
      // A clone of the default locale is overwritten with interned strings and its hashcode field
      // set to -1. Any Throwable, such as a null Field, falls back to the public constructor.
      Locale defLocale = (Locale)Locale.getDefault().clone();
      languageField.set(defLocale, lang.intern());
      countryField.set(defLocale, ctry.intern());
      variantField.set(defLocale, vari.intern());
      hashcodeField.setInt(defLocale, -1);
      return defLocale;
    }
    catch (Throwable le) {
      return new Locale(lang, ctry, vari);
    }
  }

  public void skipValue(PackedBuffer p_payload) {
    p_payload.skipString();
    p_payload.skipString();
    p_payload.skipString();
  }

  public void visitValue(PackedBuffer p_payload, com.fenvedex.export.ExportVisitor p_visitor) {
    String lang = p_payload.readString();
    String ctry = p_payload.readString();
    String vari = p_payload.readString();
    // Visiting always uses the public constructor and never the reflective path.
    Locale locale = new Locale(lang, ctry, vari);
    p_visitor.writeLocale(locale);
  }

  public Object newInstance2(String p_param) {
    Object result = null;
    if (p_param != null) {
      result = parseLocale(p_param);
    }
    // A null parameter, or text that parseLocale cannot map, returns a clone of the default
    // locale.
    return (result != null) ? result : Locale.getDefault().clone();
  }

  public static Locale parseLocale(String p_param) {
    // StringTokenizer drops empty tokens. "en_US" gives Locale("en", "US"), "en__X" gives
    // Locale("en", "X"), an empty string gives the default, and four or more parts give null.
    StringTokenizer st = new StringTokenizer(p_param, "_");
    switch (st.countTokens()) {
      case 0:
        return (Locale)Locale.getDefault().clone();
      case 1:
        return new Locale(st.nextToken(), "");
      case 2:
        return new Locale(st.nextToken(), st.nextToken());
      case 3:
        return new Locale(st.nextToken(), st.nextToken(), st.nextToken());
      default:
        return null;
    }
  }

}
