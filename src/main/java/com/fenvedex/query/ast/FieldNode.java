/*
 * Resolves and evaluates a field read on the object that its operand expression yields. setContext
 * handles three cases: array length, a field of a user class meta type, or a reflective field of
 * the operand's Java class. It records the result type and links the node to a matching child of
 * the operand's composite index when there is one. isValid reads the current owner from the
 * operand's object id holder and copies either the array length or the field value into this
 * node's value holder. It skips this when propagateValueType has already supplied the value.
 */
package com.fenvedex.query.ast;

import com.fenvedex.cache.ObjectSession;
import com.fenvedex.index2.CompositeIndex;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.meta.UserClassMeta;
import com.fenvedex.field.collection.ArrayType;
import com.fenvedex.field.value.ObjectIdValue;
import com.fenvedex.field.value.Value;
import com.fenvedex.value.primitive.IntValue;
import com.fenvedex.query.QueryCompiler;
import com.fenvedex.query.Token;

import java.lang.reflect.Field;

/**
 *  A direct field access in user objects.
 */
public class FieldNode extends UnaryNode
{
    private ObjectIdValue valueHandle;
    private IntValue lengthHandle;
    private transient Field reflectField;
    private transient int fieldIndex;
    /**
     * Set when propagateValueType runs while state is 1; isValid then keeps the supplied value
     * instead of reading the field.
     */
    private boolean resolved2;
    
    public FieldNode(Token token)
    {
        super(token);
    }
    
    public FieldNode(String text, int position)
    {
        super(26, text, position);
    }
    
    public MethodCallNode toHandle()
    {
        return new MethodCallNode(text, position);
    }
    
    public void setContext(QueryCompiler compiler)
    {
        super.setContext(compiler);
        String fieldName = text;
        ObjectType type1 = operand.getValue();
        // Arrays only get the length pseudo-field; the int holder made by setIntValue(4) is kept
        // so isValid can fill it from the array itself.
        if (type1 instanceof ArrayType && "length".equals(fieldName)) {
            setIntValue(4);
            lengthHandle = (IntValue) valueType;
        } else {
            // The reflective field is needed even for user class meta types, because isValid
            // always reads the value through it; the meta index only serves the load check.
            reflectField = findField();
            if (type1 instanceof UserClassMeta) {
                UserClassMeta clazz = (UserClassMeta) type1;
                this.fieldIndex = clazz.indexOfField(fieldName);
                if (fieldIndex < 0) {
                    reportError("'"+fieldName+"' cannot be found.");
                }
                setStringValue(clazz.getFields()[fieldIndex].getTypeName());
            } else if (this.reflectField != null) {
                setStringValue(reflectField.getType().getName()); // Binary name.
            } else {
                reportError("'"+fieldName+"' cannot be found.");
            }
            bindSchemaField();
        }
        onChildChanged();
    }
    
    private void bindSchemaField()
    {
        // Without a composite index on the operand, or without a child of the same name in it, the
        // state falls back to 8.
        if (this.operand.typeInfo instanceof CompositeIndex) {
            this.typeInfo = ((CompositeIndex) operand.typeInfo).getChild(text);
            if (typeInfo != null) {
                this.state = typeInfo.getKind();
                this.resultType = operand.resultType;
            } else {
                this.state = 8;
            }
        } else {
            this.state = 8;
        }
    }

    private Field findField()
    {
        ObjectType type = operand.getValue();
        if (type == null) {
            return null;
        }
        Class clazz = type.getJavaClass();
        if (clazz == null) {
            return null;
        }
        String name = text;
        // The lookup walks the superclass chain, so inherited fields, private ones included, are
        // found as well.
        Field f1 = findDeclaredField(clazz, name);
        if (f1 == null) {
            reportError("'"+name+"' is not a field in class '"+clazz.getName()+"'");
        }
        f1.setAccessible(true);
        return f1;
    }
    
    /**
     * A field declared in the class itself is found before one of the same name in a superclass;
     * reaching a class without a superclass returns null.
     */
    public static Field findDeclaredField(Class clazz, String name)
    {
        try {
            return clazz.getDeclaredField(name);
        } catch(NoSuchFieldException err) {
            // Continue the search in the superclass
            Class s1 = clazz.getSuperclass();
            if (s1 == null) {
                return null;
            } else {
                return findDeclaredField(s1, name);
            }
        }
    }

    public void onChildChanged()
    {
        // The operand's holder is cast to an object id holder, so isValid can fetch the owner, or
        // the array in the length case, from it.
        this.valueHandle = (ObjectIdValue) operand.valueType;
    }
    
    public void propagateValueType(Value valueType)
    {
        super.propagateValueType(valueType);
        if (state == 1) {
            resolved2 = true;
        }
    }
    
    public boolean isValid()
    {
        if (!resolved2) {
            if (!operand.isValid()) {
                return false;
            }
            // A null owner ends evaluation with false instead of reading a field from it.
            Object fieldOwner = valueHandle.getValue();
            if (fieldOwner == null) {
                return false;
            }
            if (lengthHandle != null) {
                lengthHandle.setFromArrayLength(fieldOwner);
            } else {
                try {
                    // Runs before the reflective read so the owner's field is in place; for
                    // operand types that are not user class meta types fieldIndex keeps its
                    // default of 0.
                    ObjectSession.checkLoaded(fieldOwner, fieldIndex);
                    valueType.setFromField(fieldOwner, this.reflectField);
                } catch (IllegalAccessException err) {
                    // The field was resolved and made accessible at compile time, so reflection
                    // failures here surface as internal errors.
                    throw ErrorMgr.newInternalException();
                } catch (IllegalArgumentException err) {
                    throw ErrorMgr.newInternalException();
                }
            }
        }
        return true;
    }
    
    public void reportError(String message)
    {
        QueryCompiler.throwUnresolved(position, getPrefix(), message, this.text, this.operand.getValue());
    }
}
