package com.fenvedex.classfile;

import com.fenvedex.enhancer.EnhancerConstants;
import com.fenvedex.jdo.ErrorMgr;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The ClassFile class represents a Java Class file.
 */

public final class ClassFile
    implements ClassElementMarker
{
    /**
     * Generic access flags.
     */

    public static final int ACC_PUBLIC = 0x01;
    public static final int ACC_PRIVATE = 0x02;
    public static final int ACC_PROTECTED = 0x04;
    public static final int ACC_STATIC = 0x08;
    public static final int ACC_FINAL = 0x10;
    public static final int ACC_SYNCHRONIZED = 0x20;
    /**
     * ACC_SUPER shares the value 0x20 with ACC_SYNCHRONIZED; which meaning applies depends on
     * whether the flags belong to a class or to a method.
     */
    public static final int ACC_SUPER = 0x20;
    public static final int ACC_VOLATILE = 0x40;
    public static final int ACC_TRANSIENT = 0x80;
    public static final int ACC_NATIVE = 0x100;
    public static final int ACC_INTERFACE = 0x200;
    public static final int ACC_ABSTRACT = 0x400;

    // Some common combinations of flags:

    public static final int ACC_STATIC_FINAL = ACC_STATIC + ACC_FINAL;
    /**
     * Each combination is a sum of distinct single bits, so + gives the same result as |.
     */
    public static final int ACC_PUBLIC_FINAL = ACC_PUBLIC + ACC_FINAL;
    public static final int ACC_PUBLIC_STATIC_FINAL = ACC_PUBLIC + ACC_STATIC_FINAL;
    public static final int ACC_PRIVATE_STATIC_FINAL = ACC_PRIVATE + ACC_STATIC_FINAL;

    /**
     * The internal class name in UTF8 format, either "package_name/class_name" or "class_name".
     */

    private Utf8Value thisClass;

    /**
     * The internal super class name in UTF8 format, either "package_name/super_class_name" or "super_class_name".
     * Defaults to "java/lang/Object".
     */

    private Utf8Value superClass;

    /**
     * The class version number.
     */

    private int majorVersion;
    private int minorVersion;

    /**
     * The generic access flags
     */

    private int accessFlags;

    /**
     * The constant pool for this class file.
     */

    private ConstantPool constantPool;

    /**
     * The index of the class name in the constant pool.
     */

    private int thisClassIndex;

    /**
     * The index of the super class name in the constant pool.
     */

    private int superClassIndex;

    /**
     * The list of interfaces.
     */

    private List interfaces;

    /**
     * The fields list.
     */

    private List fields;

    /**
     * The methods list.
     */

    private List methods;

    /**
     * The attributes list.
     */

    private List attributes;

    /**
     * Creates a new class file.
     *
     * @param thisName the internal class name in UTF8 format, either "package_name/class_name" or "class_name".
     * @param superName the internal super class name in UTF8 format, either "package_name/super_class_name"
     * or "super_class_name" or null (defaults to "java/lang/Object").
     * @param isAbstract specifies whether the new class is abstract.
     */

    public ClassFile( Utf8Value thisName, Utf8Value superName, boolean isAbstract )
    {
        // New classes are written as class file version 45.3; a class read from a stream keeps its
        // own version numbers.
        majorVersion = 45;
        minorVersion = 3;
        constantPool = new ConstantPool();
        // ACC_SYNCHRONIZED has the same value as ACC_SUPER, so a new class is public with
        // ACC_SUPER set.
        accessFlags = ACC_PUBLIC + ACC_SYNCHRONIZED;

        if ( isAbstract )
        {
            accessFlags += ACC_ABSTRACT;
        }

        thisClass = thisName;
        // Only the constant pool index is written out; thisClass is kept so name queries need no
        // pool lookup.
        thisClassIndex = constantPool.addClassRef( thisClass );

        // A null or empty super name falls back to java/lang/Object, so a new class always gets a
        // super class entry.
        if ( ( superName == null ) || ( superName.size() == 0 ) )
        {
            superName = new Utf8Value( "java/lang/Object" );
        }

        superClass = superName;
        superClassIndex = constantPool.addClassRef( superClass );

        interfaces = new ArrayList( 1 );
        fields = new ArrayList( 16 );
        methods = new ArrayList( 32 );
        attributes = new ArrayList( 8 );
    }

    /**
     * Creates a new class.
     * @param name the internal class name in UTF8 format, either "package_name/class_name" or "class_name".
     */

    public ClassFile( String name )
    {
        // Classes built from a bare name are always abstract and extend
        // EnhancerConstants.OBJECT_CLASS.
        this( new Utf8Value( name ), EnhancerConstants.OBJECT_CLASS, true );
    }

    /**
     * Creates a new class.
     * @param is the input stream to read the class file from.
     * @param bufferSize the input stream buffer size.
     * @exception IOException in case of an I/O error.
     */

    public ClassFile( InputStream is, int bufferSize )
        throws IOException
    {
        // read() fills the constant pool and both indexes, so the names can only be resolved after
        // it returns.
        read( new ByteReader( is, bufferSize ) );
        thisClass = constantPool.nameAt( thisClassIndex );
        superClass = constantPool.nameAt( superClassIndex );
    }

    /**
     * Reads the class file from a stream.
     * @param is the byte reader to read the class from.
     * @exception IOException in case of an I/O error.
     */

    private void read( ByteReader is )
        throws IOException
    {
        // Each read below must follow the class file layout order exactly, since the stream is
        // consumed sequentially.
        int foo = is.readInt();

        // A stream that does not start with the class file magic number is rejected before
        // anything else is read.
        if ( foo != 0xCAFEBABE )
        {
            throw ErrorMgr.newInternalException( "Bad class file format." );
        }

        // The format stores the minor version before the major one.
        minorVersion = is.readUnsignedShort();
        majorVersion = is.readUnsignedShort();

        // Read the constant pool information:

        ConstantPool cp = constantPool = new ConstantPool( is );
        accessFlags = is.readUnsignedShort();
        thisClassIndex = is.readUnsignedShort();
        superClassIndex = is.readUnsignedShort();

        // Read the interfaces:

        int n = is.readUnsignedShort();
        // Interfaces are kept as boxed constant pool indexes, not names; hasInterface resolves
        // them on demand.
        interfaces = new ArrayList( n + 1 );

        while ( n-- > 0 )
        {
            interfaces.add( new Integer( is.readUnsignedShort() ) );
        }

        if ( true )
        {
            cp.computeHashes();
        }

        n = is.readUnsignedShort();
        fields = new ArrayList( n );

        while ( n-- > 0 )
        {
            fields.add( new FieldMemberInfo( is, cp ) );
        }

        if ( false )
        {
            return;
        }

        n = is.readUnsignedShort();
        methods = new ArrayList( n );

        while ( n-- > 0 )
        {
            methods.add( new MethodInfo( is, cp ) );
        }

        n = is.readUnsignedShort();

        // With a zero count, attributes stays null; write() then emits a zero count and
        // addAttribute() creates the list.
        if ( n > 0 )
        {
            attributes = new ArrayList( n + 1 );

            for ( int i = 0; i < n; ++i )
            {
                attributes.add( new Attribute( is, cp ) );
            }
        }
    }

    /**
     * Write this class to a stream.
     * @param os the output stream.
     * @exception IOException in case of an I/O error.
     */

    public void write( OutputStream os )
        throws IOException
    {
        // The buffered stream is flushed at the end; os itself is left open.
        DataOutputStream out = new DataOutputStream( new BufferedOutputStream( os ) );
        // The write order mirrors read(), so a class that is read and written back unchanged keeps
        // the same layout.
        out.writeInt( 0xCAFEBABE );
        out.writeShort( minorVersion );
        // No StackMapTable frames are written for changed code, so versions above 49 (Java 5),
        // which the JVM verifies by frames, are written as 49. The pool holds no tag from 15 on
        // (ConstantPool refuses them), so nothing here needs a later version.
        out.writeShort( majorVersion > 49 ? 49 : majorVersion );
        constantPool.write( out );
        out.writeShort( accessFlags );
        out.writeShort( thisClassIndex );
        out.writeShort( superClassIndex );

        int n;

        n = interfaces.size();
        // writeShort keeps only the low 16 bits, so each count must stay below 65536.
        out.writeShort( n );

        for ( int i = 0; i < n; ++i )
        {
            out.writeShort( ( (Integer) interfaces.get( i ) ).intValue() );
        }

        n = fields.size();
        out.writeShort( n );

        for ( int i = 0; i < n; ++i )
        {
            ( (FieldMemberInfo) fields.get( i ) ).write( out );
        }

        n = methods.size();
        out.writeShort( n );

        for ( int i = 0; i < n; ++i )
        {
            ( (MethodInfo) methods.get( i ) ).write( out );
        }

        // The list is null only for a class read from a stream with no attributes.
        if ( attributes == null )
        {
            out.writeShort( 0 );
        }
        else
        {
            n = attributes.size();
            out.writeShort( n );

            for ( int i = 0; i < n; ++i )
            {
                ( (Attribute) attributes.get( i ) ).write( out );
            }
        }

        out.flush();
    }

    /**
     * Returns true if this class is an interface.
     * @return true if this class is an interface.
     */

    public boolean isInterface()
    {
        return( accessFlags & ACC_INTERFACE ) != 0;
    }

    /**
     * Returns true if this class is abstract.
     * @return true if this class is abstract.
     */

    public boolean isAbstract()
    {
        return( accessFlags & ACC_ABSTRACT ) != 0;
    }

    /**
     * Returns a reference to the constant pool used in this class.
     * @return a reference to the constant pool used in this class.
     */

    public ConstantPool getConstantPool()
    {
        return constantPool;
    }

    /**
     * Returns the internal name of this class in UTF8 format, either "package_name/this_class_name"
     * or "this_class_name".
     * @return the internal name of this class in UTF8 format, either "package_name/this_class_name"
     * or "this_class_name".
     */

    public Utf8Value getInternalName()
    {
        return thisClass;
    }

    /**
     * Returns the name of this class in UTF8 format, either "package_name.this_class_name"
     * or "this_class_name".
     * @return the name of this class in UTF8 format, either "package_name.this_class_name"
     * or "this_class_name".
     */

    public Utf8Value getName()
    {
        // Converts the internal form to the dotted form, e.g. "a/b/Foo" becomes "a.b.Foo".
        return thisClass.replaceChar( '/', '.' );
    }

    /**
     * Returns the simple name of this class in UTF8 format, "this_class_name".
     * @return the simple name of this class in UTF8 format, "this_class_name".
     */

    public Utf8Value getSimpleName()
    {
        int pos = thisClass.lastIndexOf( '/' );

        // Example: "a/b/Foo" gives "Foo"; a name without '/' is returned as is.
        return pos < 0 ? thisClass : thisClass.substringFrom( pos + 1 );
    }

    /**
     * Returns the internal name of the super class of this class, either "package_name/super_class_name"
     * or "this_class_name".
     * @return the internal name of the super class of this class, either "package_name/super_class_name"
     * or "this_class_name".
     */

    public Utf8Value getSuperInternalName()
    {
        return superClass;
    }

    /**
     * Returns the name of the super class of this class, either "package_name.super_class_name"
     * or "this_class_name".
     * @return the name of the super class of this class, either "package_name.super_class_name"
     * or "this_class_name".
     */

    public Utf8Value getSuperName()
    {
        return superClass.replaceChar( '/', '.' );
    }

    /**
     * Adds a new interface to the class.
     * @param name the interface internal name in UTF8 format, either "package_name/this_class_name"
     * or "this_class_name".
     */

    public void addInterface( Utf8Value name )
    {
        // There is no duplicate check, so adding a name twice adds a second interface entry; call
        // hasInterface first to avoid that.
        int index = constantPool.addClassRef( name );
        interfaces.add( new Integer( index ) );
    }

    /**
     * Returns true if this class has the specified interface, a false otherwise.
     * @param name the internal name of the interface in UTF8 format, either"package_name/this_class_name"
     * or "this_class_name".
     * @return true if this class has the specified interface, a false otherwise.
     */

    public boolean hasInterface( Utf8Value name )
    {
        // Each entry is resolved through the constant pool and compared by name, not by index.
        for ( int i = interfaces.size(); i-- > 0; )
        {
            if ( name.equals( constantPool.nameAt( ( (Integer) interfaces.get( i ) ).intValue() ) ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if the attributes list has the enhancer marker attribute.
     * @return true if the attributes list has the enhancer marker attribute.
     */

    public boolean hasAttribute()
    {
        // Zero means the marker name is not in the constant pool; index 0 is never a valid pool
        // entry, so no attribute can carry it.
        int nameIndex = constantPool.findEnhancerUtf8();

        if ( nameIndex == 0 )
        {
            return false;
        }

        for ( Iterator iter = attributes.iterator(); iter.hasNext(); )
        {
            if ( ( (Attribute) iter.next() ).getNameIndex() == nameIndex )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds the enhancer marker attribute to the attributes list, creating the list if needed.
     */

    public void addAttribute()
    {
        // A class read with no attributes has a null list until its first attribute.
        if ( attributes == null )
        {
            attributes = new ArrayList( 1 );
        }
        int nameIndex = constantPool.addEnhancerUtf8();
        attributes.add( new PlaceholderEntry( constantPool, nameIndex ) );
    }

    /**
     * Adds a new field to this class.
     * @param fld the new field to be added.
     */

    public void addField( FieldMemberInfo fld )
    {
        fields.add( fld );
    }

    /**
     * Returns the list of fields declared in this class.
     * @return the list of fields declared in this class.
     */

    public List getFields()
    {
        return fields;
    }

    /**
     * Returns the field with the specified name, or null if a field is not found.
     * @param name the field name in UTF8 format.
     * @return the field with the specified name, or null if a field is not found.
     */

    public FieldMemberInfo findField( Utf8Value name )
    {
        // The search runs from the end, so when names are duplicated the last added field is
        // returned.
        for ( int i = fields.size(); i-- > 0; )
        {
            FieldMemberInfo fld = (FieldMemberInfo) fields.get( i );

            if ( name.equals( fld.getName() ) )
            {
                return fld;
            }
        }

        return null;
    }

    /**
     * Adds a new method to this class.
     * @param mth the new method to be added.
     */

    public void addMethod( MethodInfo mth )
    {
        methods.add( mth );
    }

    /**
     * Returns the list of methods declared in this class.
     * @return the list of methods declared in this class.
     */

    public List getMethods()
    {
        return methods;
    }

    /**
     * Returns the specified method, or null if a method is not found.
     * @param name the method name in UTF8 format.
     * @param descriptor the method descriptor in UTF8 format.
     * @return the specified method, or null if a method is not found.
     */

    public MethodInfo findMethod( Utf8Value name, Utf8Value descriptor )
    {
        for ( int i = methods.size(); i-- > 0; )
        {
            MethodInfo mth = (MethodInfo) methods.get( i );

            // Both name and descriptor must match, since overloaded methods share a name.
            if ( name.equals( mth.getName() ) && descriptor.equals( mth.getDescriptor() ) )
            {
                return mth;
            }
        }

        return null;
    }
}
