package com.fenvedex.ui;

import com.fenvedex.jpa.type.BasicTypeImpl;

import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.IdentifiableType;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.Metamodel;
import javax.swing.ImageIcon;

/**
 * A utility class used by editors for several purpose, mostly related 
 * to working with JPA metamodel and with the editors icons.
*/

public final class EditorUtil
{   
   public static boolean isDebugView()
   {
      // Reads a JVM system property. It is true only if the property equals "true", ignoring case.
      return Boolean.getBoolean("objectdb.ui.dv");
   }
   
   /**
    * Returns all the metamodel types as a sorted array.
   */
    
   public static ManagedType[] getSortedManagedTypes()
   {
      Set<ManagedType<?>> set = Explorer.instance.getConnections().getMetamodel().getManagedTypes();
      ManagedType[] types = set.toArray(new ManagedType[set.size()]);
      // Sorted by fully qualified Java class name so the order is stable for display.
      Arrays.sort(types, new Comparator<ManagedType>()
      {
         public int compare(ManagedType t1, ManagedType t2)
         {
            return t1.getJavaType().getName().compareTo(t2.getJavaType().getName());
         }
      });
      return types;
   }
   
   /**
    * Returns the metamodel type that corresponds to the specified runtime type.
   */
   
   public static javax.persistence.metamodel.Type getManagedType(Class type)
   {
      Metamodel metamodel = Explorer.instance.getConnections().getMetamodel();
      try
      {
          // Metamodel.managedType throws IllegalArgumentException for classes that are not
          // managed. Those are wrapped as basic types instead.
          return metamodel.managedType(type);
      }
      catch (IllegalArgumentException e)
      {
          return new BasicTypeImpl(type);        
      }
   }
   
   /**
    * Returns true if this metamodel type represents a runtime abstract type.
   */
   
   public static boolean isAbstract(javax.persistence.metamodel.Type type)
   {
      return (type.getJavaType().getModifiers() & Modifier.ABSTRACT) != 0;
   }
   
   /**
    * Returns all the attributes of a managed type as an array.
   */

   public static Attribute[] getAttributesArray(ManagedType type)
   {
      Set<Attribute> set = type.getAttributes();
      return set.toArray(new Attribute[set.size()]);
   }
   
   /**
    * Returns all the attributes that are declared in a managed type as an array.
   */

   public static Attribute[] getDeclaredAttributesArray(ManagedType type)
   {
      Set<Attribute> set = type.getDeclaredAttributes();
      return set.toArray(new Attribute[set.size()]);
   }
   
   private static ImageIcon emptyIcon;
      
   /**
    * Loaded lazily and cached. If the resource is missing, loadIcon returns null and the load is
    * retried on the next call.
    */
   public static ImageIcon getEmptyIcon()
   {
      if (emptyIcon == null)
         emptyIcon = loadIcon("empty.gif");
      return emptyIcon;
   }

   private static ImageIcon separatorIcon;

   public static ImageIcon getSeparatorIcon()
   {
      if (separatorIcon == null)
         separatorIcon = loadIcon("separator.gif");
      return separatorIcon;
   }

   /**
    * Loads an image icon that is located in the image directory of the
    * current application.
   */

   public static ImageIcon loadIcon(String name)
   {
      // The resource path is absolute on the classpath. A missing resource yields null rather than
      // an exception.
      URL url = EditorUtil.class.getResource("/com/fenvedex/image/" + name);
      return (url != null)? new ImageIcon(url) : null;
   }

   /**
    * Parses a value after modifying its string representation.
    * 
    * @param value
    *           The string representation.
    * @param valType
    *           The target type. In case of collection type this is the
    *           collection type.
    * @param elemType
    *           The element type for collection.
   */

   public static Object parseValue(String value, Class valType, Class elemType)
   {
      try
      {
         // Collection text is split into elements, and each element is parsed recursively as
         // elemType if one is given. Without elemType the elements stay strings.
         if (Collection.class.isAssignableFrom(valType))
         {
            int len = value.length();
            char sep = ',';
            // A trailing "|x" selects x as the separator, e.g. "1;2;3|;" splits on ';' into "1",
            // "2", "3". The text must be longer than 2 characters for this to apply.
            if (len > 2 && value.charAt(len - 2) == '|')
            { // User defined separator
               sep = value.charAt(len - 1);
               value = TypeNames.prefix(value, len - 2);
            }
            // The separator is escaped so regex metacharacters such as '|' or '.' split literally.
            String[] strings = value.split(java.util.regex.Pattern.quote(String.valueOf(sep)));
            List list = new ArrayList(strings.length);
            for (int i = 0; i < strings.length; i++)
            {
               Object obj = strings[i];
               if (elemType != null)
                  obj = parseValue((String) obj, elemType, null);
               list.add(obj);
            }
            return list;
         }
         // Entity types are parsed from their "type#id" form.
         if (getManagedType(valType) instanceof IdentifiableType)
            return parseEntity(value);
         // Type codes come from ValueTypes.getTypeCode. Types without a matching case keep the raw
         // string.
         switch (ValueTypes.getTypeCode(valType))
         {
            case -2:
               return Boolean.valueOf(value);
            case -6:
            {
               // Only a single-character string becomes a Character. Any other length stays a
               // String.
               if (value.length() == 1)
                  return Character.valueOf(value.charAt(0));
               return value;
            }
            case -16:
               return new BigInteger(value);
            case -9:
            case -8:
               return Short.valueOf(value);
            case -5:
            case -4:
               return Byte.valueOf(value);
            case -11:
            case -10:
               return Integer.valueOf(value);
            case -21:
               return new BigDecimal(value);
            case -18:
               return Float.valueOf(value);
            case -19:
               return Double.valueOf(value);
            case -13:
            case -12:
               return Long.valueOf(value);
            case -32:
            case -30:
               return (Date) DateFormat.getDateInstance().parse(value);
            case -33:
               return (Date) DateFormat.getTimeInstance().parse(value);
            case -34:
               return (Date) DateFormat.getInstance().parse(value);
         }
         return value;
      }
      catch (Throwable e)
      {
         return value;
      }
   }
   
   /**
    * Parses a (managed) entity from its canonical string representation (type + 
    * pk). A value without a type prefix is resolved by the object manager.
    */
   
   public static Object parseEntity(String value)
   {
      DatabaseConnection conn = Explorer.instance.getConnections();
      ObjectManager manager = conn.getObjectManager();
      // Expects the "type#id" form produced by objectIdToString, e.g. "a.B#5" gives type "a.B" and
      // id text "5". Without '#', the lookup is left to the object manager.
      int pos = value.indexOf('#');
      if (pos < 0)
         return manager.findObject(value);
      String typeName = TypeNames.prefix(value, pos);
      UserType type = (UserType) (Object) conn.getObjectManager().getSchema().getType(typeName);
      TypeMetadata meta = type.getMeta();
      Class idClass = meta.getIdClass();
      // The id text is parsed as the id class. Without one, it is parsed as the first primary key
      // member's type, or as long if the key has no members.
      if (idClass == null)
      {
         // No id class - use the type of the first primary key member
         UserMember[] members = meta.getPrimaryKey().getMembers();
         if (members.length == 0)
            idClass = long.class;
         else
            idClass = members[0].getType().getSysType();
      }
      Object id = parseValue(TypeNames.suffix(value, pos + 1), idClass, null);
      return conn.getEntityManager().find(type.getSysType(), id);
   }

   /**
    * Returns a formatted date according to the locale.
   */

   public static String formatDateTime(Date date)
   {
      return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
           DateFormat.MEDIUM).format(date);
   }

   /**
    * Returns an array containing the names of all the months.
   */

   public static String[] getMonthNames()
   {
      return new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul","Aug", "Sep", "Oct", "Nov", "Dec"};
   }

   /**
    * Returns a formatted number (zero decimal digits grouped by 3).
   */

   public static String formatNumber(long number)
   {
      // Groups digits by three with no decimals, using the default locale's symbols, e.g. 1234567
      // becomes "1,234,567" in an English locale.
      return new DecimalFormat("#,##0").format(number);
   }

   /**
    * Returns the package name given a class name. 
   */
   
   public static String getPackageName(String className)
   {
      int pos = className.lastIndexOf('.');
      // A class in the default package (no '.') has a null package name.
      return (pos < 0)? null: className.substring(0, pos);
   }
   
   /**
    * Returns the simple name given a class name (name without full package path).
   */
   
   public static String getSimpleName(String className)
   {
      if (className == null)
         return null;
      int pos = className.lastIndexOf('.');
      // "a.b.C" gives "C", and a name without '.' is returned as is.
      return (pos < 0)? className: className.substring(pos + 1);
   }
   
   /**
    * Returns the canonical string representation of an object id (type + pk).
   */
   
   public static String objectIdToString(Object object)
   {
      // A null object gives a null string. Otherwise the result is the class name, '#', then the
      // persistence identifier, the form parseEntity reads back.
      if (object == null)
         return null;
      StringBuilder builder = new StringBuilder(64);
      builder.append(object.getClass().getName());
      builder.append('#');
      builder.append(Explorer.instance.getConnections().getEntityManagerFactory()
            .getPersistenceUnitUtil().getIdentifier(object));
      return builder.toString();
   }
}
