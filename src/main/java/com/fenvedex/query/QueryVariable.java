package com.fenvedex.query;

import com.fenvedex.index.IndexService;
import com.fenvedex.index.ObjectSession;
import com.fenvedex.index.IndexedClass;
import com.fenvedex.index2.IndexNode;
import com.fenvedex.io.Locatable;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.meta.UserClassMeta;
import com.fenvedex.field.value.ObjectIdValue;
import com.fenvedex.field.value.Value;
import com.fenvedex.query.cursor.Cursor2;
import com.fenvedex.query.cursor.ExtentCursor;
import com.fenvedex.query.cursor.IndexCursor;
import com.fenvedex.query.source.ClassExtentSource;
import com.fenvedex.query.source.IntersectionSource;
import com.fenvedex.query.source.ResultSource;

/**
 * One node in a singly linked list of the 'this' variable, parameters or variables, linked through
 * next.
 */
public final class QueryVariable {

    // parent
    private QueryCompiler owner;
    
    // name
    public String name;
    
    // metadata
    public ObjectType type;

    // metadata
    public ObjectType declaredType;

    // attribute
    public boolean isParameter;
    
    // attribute
    public boolean isVariable;

    // type name
    public String typeName;
    
    // attribute
    public boolean includeSubclasses;
    
    // value
    public Value binder;
    
    // next link
    public QueryVariable next;
    
    // statistics
    public int useCount;

    // cached extent node, or "none"
    private Object extent;

    // value expression
    private ResultSource valueExpr;
    
    /**
     * Constructor.
     */
    public QueryVariable(QueryCompiler owner, String name, ObjectType type, boolean isParameter, 
            boolean isVariable, String typeName, boolean includeSubclasses) {
        this.owner = owner;
        this.name = name;
        this.type = type;
        this.isParameter = isParameter;
        this.isVariable = isVariable;
        // declaredType is set only when the given type name differs from the resolved type's class
        // name. Parameters and variables pass null, so their declaredType stays null.
        if (typeName != null) {
            this.typeName = typeName; 
            if (!this.typeName.equals(type.getClassName2())) {
                declaredType = type;
            }
        } else {
            this.typeName = type.getClassName2();
        }
        this.includeSubclasses = includeSubclasses;
        // The binder holds the value used during evaluation. Object id binders need the session.
        binder = Value.createFrom(type);
        if (binder instanceof ObjectIdValue) {
            ((ObjectIdValue) binder).setSession(owner.storage);
        }
    }
    
    /**
     * Validates variable value by loading entity data.
     */
    public boolean validate(Locatable entity)
    {
        // This casts the binder, so it is valid only for variables whose binder is an
        // ObjectIdValue.
        return ((ObjectIdValue) binder).loadFrom(entity, declaredType);
    }

    /**
     * Sets extent for early resolving.
     */
    public void setExtent(IndexNode ext) {
        extent = ext;
    }

    /**
     * Returns extent for early resolving (or null).
     */
    public IndexNode getExtent() {
        // The lookup result is cached. The "none" marker stops a failed lookup from being
        // repeated, and null is returned for it.
        if (extent == null) {
            IndexService indexSrv = owner.store;
            // Index extents come only from a local store.
            if (indexSrv instanceof ObjectSession) {
                IndexedClass ic = ((ObjectSession) indexSrv).getNodeFor(type);
                if (ic != null) {
                    extent = ic.getAllFields();
                }
            }
            if (extent == null) {
                extent = "none"; // to remember that we searched            
            }
        }
        return extent instanceof IndexNode ? (IndexNode) extent : null; 
    }

    /**
     * Create class reference from variable type.
     */
    public ClassExtentSource createRef() {
        // owner.store must be a local store here.
        return new ClassExtentSource((ObjectSession) owner.store, typeName, includeSubclasses);
    }

    /**
     * Sets the value expression of the variable.
     */
    public void setValueExpr(ResultSource valueRef) {
        String valueClass = valueRef.getClassName();
        // A value source of another class is intersected with this variable's class extent, so it
        // yields only values of the variable's type.
        if (!typeName.equals(valueClass)) {
            ClassExtentSource variableExt = createRef();
            valueRef = new IntersectionSource(variableExt, valueRef, 2);
        }
        valueExpr = valueRef;
    }
    
    /**
     * Creates cursor for variable evaluation.
     */
    public Cursor2 createSource() {
        // A value expression takes precedence over scanning the type's extent.
        if (valueExpr != null) {
            // use the value expression (instead of type candidates)
            return new IndexCursor(this, valueExpr);
        } else {
            // Only detachable user classes can be scanned by extent. Any other type is a parsing
            // error against "FROM".
            if (type instanceof UserClassMeta 
                    && ((UserClassMeta) type).isDetachable()) {
                return new ExtentCursor(this, typeName, includeSubclasses, owner.storage);
            }
            // type without extent support
            QueryCompiler.throwParsingError(-1, "FROM", "Invalid variable type '" + 
                    type.getClassName2() + "' (no extent support)");
        }
        return null;
    }
    
}
