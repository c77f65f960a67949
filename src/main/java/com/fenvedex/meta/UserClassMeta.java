/*
 * Describes one persistence-capable user class and the binary layout its instances use in the
 * store. The layout is built either from the JDO enhancement data of the loaded class (first
 * constructor) or from a stored block (readMeta), and isUpToDate decides whether a stored layout
 * still fits the class. writeMeta writes the layout back in the same field order that readMeta
 * reads it. Objects are read by replaying the preloaded fields and keeping the rest as raw state
 * bytes. They are written by copying unchanged byte ranges and re-providing dirty fields. fields,
 * loadFieldOrder, fieldPosition, fieldCodes and preloadCount together define that layout and must
 * stay consistent with each other.
 */
package com.fenvedex.meta;

import com.fenvedex.cache.CacheEntry;
import com.fenvedex.cache.ObjectGraphWriter;
import com.fenvedex.cache.ObjectSession;
import com.fenvedex.cache.ObjectStateManager;
import com.fenvedex.index.IndexedClass;
import com.fenvedex.export.ExportVisitor;
import com.fenvedex.export.XmlWriter;
import com.fenvedex.index.journal.StringLog;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.field.collection.CollectionType;
import com.fenvedex.field.collection.DateHandler;
import com.fenvedex.field.collection.StringType;
import com.fenvedex.metadata.ClassMetadata;
import com.fenvedex.metadata.FieldMetadata;
import com.fenvedex.metadata.MetadataRegistry;
import com.fenvedex.io.Locatable;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.merge.FetchContext;
import com.fenvedex.query.op.MemberEntry;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.jdo.InstanceCallbacks;
import javax.jdo.JDOFatalUserException;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public final class UserClassMeta
    extends ObjectType {

  /**
   * Meta of the persistence-capable superclass; resolved by findSuperMeta when built from a class,
   * or from the stored super type code in readMeta.
   */
  private UserClassMeta superMeta;
  private String superClassName;
  /**
   * Inherited from the super's alias, or the super's class name when that is empty, so in a chain
   * A, B extends A, C extends B, both B and C get "A"; empty when there is no super.
   */
  private String alias;

  /**
   * Type code of the super passed to the first constructor; resolveSuperMeta turns it into a
   * handle id by shifting left four bits.
   */
  private int superRef;

  /**
   * Instance whose jdoNewInstance creates new objects; stays null for abstract classes until
   * createPrototype is called lazily.
   */
  private PersistenceCapable prototype;

  /**
   * FieldMapper cached together with the Java class it was built for; readValue rebuilds it when
   * getJavaClass returns a different class.
   */
  private FieldMapper resolver;
  private Class lastClass;

  /**
   * True when the layout matches the current class so readValue decodes directly; false routes
   * reads through the FieldMapper.
   */
  private boolean ready;
  private boolean initialized;
  private boolean abstractClass;
  private boolean detachable;

  private String indexes[];

  /**
   * The fields of this class, including the inherited fields, ordered by their
   * relative index.
   */
  private FieldMeta fields[];

  /**
   * Field indexes of the persistent fields in stored order; the code treats its first preloadCount
   * entries as the fields decoded eagerly on load.
   */
  private int[] loadFieldOrder;
  private int preloadCount;

  /**
   * Type code byte per load position; fields coded -4 go through the registry, the rest are
   * skipped or visited by their code.
   */
  private byte[] fieldCodes;
  /**
   * Maps a field index to its position in loadFieldOrder; entries of non-persistent fields keep
   * the default 0.
   */
  private int[] fieldPosition;

  private boolean hasNonPersistent;

  /**
   * Bit i is set when field index i (below 64) is transactional or non-persistent; fields at 64
   * and above get no bit and are counted as preloaded instead.
   */
  private long loadedMask;

  public IndexedClass dbHelper;

  /**
   * Lazily built array 0..n-1 over all fields, used as the index list for jdoCopyFields.
   */
  private int[] identityOrder;

  UserClassMeta(HandleRegistry registry, Class jc, String name, UserClassMeta superMeta) {
    super(registry, jc, name, 0);

    try {
      // Metadata is mandatory; a missing one is reported differently depending on whether the
      // class implements PersistenceCapable at all.
      ClassMetadata metaData = MetadataRegistry.getMetadata(jc, true);

      if (metaData == null) {
        if (!PersistenceCapable.class.isAssignableFrom(jc)) {
          throw ErrorMgr.newUserException("Class '" + getClassName2() + "' is not " + "persistence capable.");
        }
        else {
          throw ErrorMgr.newUserException("Metadata for class '" + getClassName2() + "' cannot be found.");
        }
      }
      // superRef comes from the caller's super argument, while this.superMeta is derived
      // independently from the metadata on the next line.
      if (superMeta != null) {
        superRef = superMeta.getTypeCode();
      }
      this.superMeta = findSuperMeta(metaData);

      if (this.superMeta != null) {
        superClassName = this.superMeta.getClassName2();
        alias = this.superMeta.alias;
        if (alias == null || alias.length() == 0) {
          alias = superClassName;
        }
      }
      else {
        alias = "";
        superClassName = "";
      }
      indexes = metaData.getIndexes();

      // Both flags are set before createPrototype and field processing, so a class built from code
      // is always treated as current.
      initialized = true;
      this.ready = true;
      abstractClass = Modifier.isAbstract(jc.getModifiers());
      if (!abstractClass) {
        createPrototype();
      }
      detachable = metaData.getRequiresExtent();

      JDOImplHelper helper = JDOImplHelper.getInstance();
      String fieldNames[] = helper.getFieldNames(jc);
      Class fieldTypes[] = helper.getFieldTypes(jc);
      byte fieldFlags[] = helper.getFieldFlags(jc);
      FieldMeta fieldMeta;
      FieldMetadata fieldMetaData;
      final int fieldCount = fieldNames.length;
      // The three arrays from JDOImplHelper describe the same local fields and must have equal
      // lengths; otherwise an internal error is thrown below.
      if (fieldCount == fieldTypes.length && fieldCount == fieldFlags.length) {
        final int inheritedFields;
        int loadIndex;
        int persistCount = 0;
        fields = new FieldMeta[(inheritedFields = inheritedFieldCount())
                               + fieldCount];

        // Inherited fields keep their super indexes, and the super's counters are carried over so
        // the local loop only adds to them.
        if (inheritedFields > 0) {
          loadedMask = this.superMeta.loadedMask;
          hasNonPersistent = this.superMeta.hasNonPersistent;
          persistCount = this.superMeta.loadFieldOrder.length;
          preloadCount = this.superMeta.preloadCount;
          System.arraycopy(this.superMeta.fields, 0, fields, 0, inheritedFields);
        }

        // Entries still left in this list after the FieldMeta constructors have run are reported
        // below as invalid fields.
        ArrayList unprocessedFields = null;

        if (metaData.getFields() != null) {
          unprocessedFields = new ArrayList(Arrays.asList(metaData.getFields()));
        }

        loadIndex = inheritedFields;

        for (int i = 0; i < fieldCount; i++) {
          fieldMeta = new FieldMeta(loadIndex, fieldTypes[i], fieldNames[i],

                                    fieldFlags[i], this, unprocessedFields);
          // For example, a transactional field at index 3 sets bit 3, adding 8 to loadedMask.
          if (loadIndex < 64 &&
              (fieldMeta.isTransactional() || !fieldMeta.isPersistent())) {
            loadedMask |= 1L << loadIndex;
          }
          if (fieldMeta.isPersistent()) {
            ++persistCount;

            // A persistent field is preloaded when it is transactional or sits at field index
            // 64 or above.
            if (fieldMeta.isTransactional() || loadIndex >= 64) {
              preloadCount++;
            }
          }
          else {
            hasNonPersistent = true;
          }
          fields[loadIndex++] = fieldMeta;
        }

        // Warn if unknown fields remain
        if (unprocessedFields != null) {
          // Only leftover entries whose persistence modifier is not the "none" value get a
          // warning; the others are ignored silently.
          for (int i = unprocessedFields.size(); i-- > 0; ) {
            fieldMetaData = (FieldMetadata) unprocessedFields.get(i);
            if (fieldMetaData.getPersistenceModifier() != "none") {
              final String fieldName = fieldMetaData.getName();
              System.err.println(
                  "Warning: Invalid field '" + fieldName + "' in " +
                  "XML metadata of class '" + getClassName2() +
                  "'");
            }
          }
        }

        // The sort works on a copy so that fields stays in index order; the loop below assumes the
        // sort places all persistent fields first.
        final FieldMeta[] sorted = (FieldMeta[]) fields.clone();
        Arrays.sort(sorted, 0, fields.length);

        loadFieldOrder = new int[persistCount];
        fieldCodes = new byte[persistCount];
        fieldPosition = new int[fields.length];
        // For example, if sorted[0] has index 5, then loadFieldOrder[0] = 5 and fieldPosition[5] =
        // 0.
        for (int i = 0; i < persistCount; i++) {
          fieldMeta = sorted[i];
          final int loadPos = fieldMeta.getIndex();
          loadFieldOrder[i] = loadPos;
          fieldPosition[loadPos] = i;
          fieldCodes[i] = fieldMeta.getTypeCodeValue();
        }
      }
      else {
        throw ErrorMgr.newInternalException();
      }
    }
    catch (Throwable t) {
      // Rethrows the original throwable unchanged, checked or not, instead of wrapping it.
      throw rethrow(t);
    }
  }

  /**
   * Tries JDOImplHelper first, which works for registered enhanced classes, and falls back to the
   * public no-arg constructor when that throws a RuntimeException. A ClassCastException means the
   * class is not persistence capable. Checked reflection failures rethrow the first
   * RuntimeException instead. Every path either breaks or throws, so the loop body runs once.
   */
  private void createPrototype() {
    final Class jc = getJavaClass();
    do {
      try {
        prototype = JDOImplHelper.getInstance().newInstance(jc, null);
        break;
      }
      catch (RuntimeException e0) {
        try {
          prototype = (PersistenceCapable) jc.newInstance();
          break;
        }
        catch (ClassCastException e) {
          throw ErrorMgr.newUserException("Class '" + getClassName2() + "' is not " + "persistence capable.");
        }
        catch (RuntimeException e) {
          throw e;
        }
        catch (Error e) {
          throw e;
        }
        catch (Exception e) {
          throw e0;
        }
      }
    }
    while (true);
  }

  /**
   * Reads the meta info of a class from a stored metadata block.
   * If nullable is set, the meta is used as it is, without checking the class.
   */
  UserClassMeta(Locatable owner, PackedBuffer m_metaData, HandleRegistry registry, boolean nullable) {
    super(registry, (String) null, 0);
    // readMeta must run first because it sets the class name and super meta that getJavaClass and
    // the checks below depend on.
    readMeta(m_metaData);
    copyFrom(owner);

    if (nullable) {
      ready = true;
    }
    else {
      final Class jc = getJavaClass();
      if (jc == null || !PersistenceCapable.class.isAssignableFrom(jc)) {
        throw ErrorMgr.newUserException("Class '" + getClassName2() + "' is not " + "persistence capable.");
      }

      // Check whether the stored meta still matches the class
      try {
        // A stored meta that no longer matches keeps ready false, which makes readValue convert
        // blocks through a FieldMapper.
        ready = isUpToDate();

        if (!abstractClass) {
          prototype = JDOImplHelper.getInstance().newInstance(jc, null);
        }
      }
      catch (RuntimeException ex) {
        throw ex;
      }
    }
  }

  /**
   * Returns false on the first difference in abstractness, extent flag, super meta, local field
   * count, any local field, or the ordered index list.
   */
  private boolean isUpToDate() {
    final Class jc = getJavaClass();
    if (jc == null) {
      // the system does not know this class
      return false;
    }

    ClassMetadata metaData = MetadataRegistry.getMetadata(jc, true);

    if (metaData == null) {
      // Without metadata the meta counts as current only when the store maps this class name to
      // this very type code.
      return registry.getStore().getIdByName(getClassName2()) == getTypeCode();
    }

    if (abstractClass != Modifier.isAbstract(jc.getModifiers())) {
      return false;
    }
    if (detachable != metaData.getRequiresExtent()) {
      return false;
    }

    if (superMeta != findSuperMeta(metaData)) {
      return false;
    }

    // If previous super could not be resolved, then his super type may have
    // changed. We will not be able to determine whatsoever because
    // findSuperMeta will also fail to resolve the new possible super
    if (superMeta != null && !superMeta.ready) {
      return false;
    }

    JDOImplHelper helper = JDOImplHelper.getInstance();
    String fieldNames[] = helper.getFieldNames(jc);
    Class fieldTypes[] = helper.getFieldTypes(jc);
    byte fieldFlags[] = helper.getFieldFlags(jc);

    final int fieldCount = fieldNames.length;

    if (!(fieldCount == fieldTypes.length && fieldCount == fieldFlags.length)) {
      throw ErrorMgr.newInternalException();
    }

    if (localFieldCount() != fieldCount) {
      return false;
    }

    // Compare local fields between existing meta and the one from code
    FieldMeta[] localFields = fields;
    // Walks both sides from the end, because local fields occupy the tail of fields; with 3
    // inherited and 2 local fields, i=1 pairs with j=4 and i=0 with j=3.
    for (int i = fieldCount, j = localFields.length - 1; i-- > 0; j--) {
      FieldMetadata fieldMetaData = metaData.getField(localFields[j].getName2());
      if (!localFields[j].matches(fieldMetaData, fieldTypes[i], fieldNames[i], fieldFlags[i])) {
        return false;
      }
    }

    // Compare index lists
    String localIndexes[] = indexes;
    String remoteIndexes[] = metaData.getIndexes();
    if (localIndexes.length != remoteIndexes.length) {
      return false;
    }
    // Compared position by position, so the same indexes in a different order count as a change.
    for (int i = remoteIndexes.length; i-- > 0; ) {
      if (!localIndexes[i].equals(remoteIndexes[i])) {
        return false;
      }
    }

    return true;
  }

  /**
   * Returns null when the metadata names no superclass; otherwise the name must equal the
   * persistence-capable superclass reported by JDOImplHelper, and the registry handle for that
   * class is returned.
   */
  private UserClassMeta findSuperMeta(ClassMetadata metaData) {
    String superClass = metaData.getSuperclass();
    if (superClass == null) {
      return null;
    }
    else {
      try {
        final Class jc = getJavaClass();
        final Class superCapable =
            JDOImplHelper.getInstance().getPersistenceCapableSuperclass(jc);
        if (!superClass.equals(superCapable.getName())) {
          throw ErrorMgr.newUserException(
              "Mismatch super class in metadata of class '" + getClassName2() +
              "'");
        }

        return (UserClassMeta) registry.getHandleForClass(superCapable, true);
      }
      catch (JDOFatalUserException e) {
        throw e;
      }
    }
  }

  public FieldMeta[] getFields() {
    return fields;
  }

  public int localFieldCount() {
    // The inherited prefix of fields has exactly the length of the super's fields array, so the
    // rest are the local fields.
    return fields.length - inheritedFieldCount();
  }

  public int inheritedFieldCount() {
    return superMeta == null ? 0 : superMeta.fields.length;
  }

  public UserClassMeta getSuperMeta() {
    return superMeta;
  }

  public boolean isNullable() {
    return initialized;
  }

  public void setInitialized(boolean initialized) {
    this.initialized = initialized;
  }

  public boolean isPersistable() {
    return ready;
  }

  public void setReady(boolean ready) {
    this.ready = ready;
  }

  public boolean isAbstract() {
    return abstractClass;
  }

  public boolean isDetachable() {
    return detachable;
  }

  protected int getBaseOffset() {
    return 0;
  }

  public boolean isEnhanced() {
    return true;
  }

  public String[] getIndexes() {
    return indexes;
  }

  /**
   * Loads the class lazily by name and calls its static jdoGetManagedFieldCount, which forces
   * class initialization so the enhanced class's static setup has run before JDOImplHelper is
   * queried. A failure there leaves the loaded class in use.
   */
  public Class getJavaClass() {
    if (javaClass == null) {
      javaClass = registry.loadClassByName(getClassName2());
      if (javaClass != null) {
        try {
          final Method method = javaClass.getDeclaredMethod("jdoGetManagedFieldCount");
          method.setAccessible(true);
          method.invoke(null);
        }
        catch (Throwable e) {
          // failures are ignored, the class is used as it is
        }
      }
    }
    return javaClass;
  }

  /**
   * The order of writes here must match readMeta field for field, since the block carries no tags.
   */
  public void writeMeta(PackedBuffer m_metaData, StringLog log) {
    m_metaData.writePackedLong(0);

    // Reserves the four bytes that readMeta reads first as the type code; this method leaves them
    // unwritten.
    m_metaData.advance(4);
    if (superMeta != null) {
      int superTc = superMeta.getTypeCode();
      // A super without a type code is logged and written as 0, which readMeta treats as no super.
      // The log patches in its id on replay (its index in the log is kept in its size).
      if (superTc == 0) {
        log.addOp(3, superMeta.getSize());
      }
      m_metaData.writeInt(superTc);
    }
    else {
      m_metaData.writeInt(0);
    }
    m_metaData.writePackedInt(superRef);
    m_metaData.writeString(getClassName2());
    m_metaData.writeString(superClassName);
    m_metaData.writeString(alias);

    m_metaData.writeBoolean(abstractClass);
    m_metaData.writeBoolean(detachable);

    // local fields only
    final int fieldCount = fields.length;
    final int superCount;

    // Only local fields are written; readMeta rebuilds the inherited prefix from the super meta.
    m_metaData.writePackedInt(fieldCount - (superCount =
                                            inheritedFieldCount()));
    for (int i = superCount; i < fieldCount; i++) {
      fields[i].writeTo(m_metaData);
    }

    m_metaData.writeInts(loadFieldOrder);
    m_metaData.writePackedInt(preloadCount);
    m_metaData.writeInts(fieldPosition);
    m_metaData.writeBytes(fieldCodes);

    m_metaData.writePackedLong(loadedMask);
    m_metaData.writeBoolean(hasNonPersistent);
    m_metaData.writeObjects(indexes);

    // readMeta skips these reserved values with a fixed advance(8).
    m_metaData.writePackedInt(0); // reserved
    m_metaData.writePackedInt(0); // reserved
    m_metaData.writePackedInt(0); // reserved
    m_metaData.writePackedInt(0); // reserved
    m_metaData.writePackedInt(0); // reserved
    m_metaData.writePackedInt(0); // reserved
    m_metaData.writePackedInt(0); // reserved
    m_metaData.writePackedInt(0); // reserved
  }

  private void readMeta(PackedBuffer m_metaData) {
    // Only block format 0 is accepted.
    if (m_metaData.readPackedLong() != 0) { // version
      throw ErrorMgr.newDataStoreException("Bad version block format");
    }
    setTypeCode(m_metaData.readInt());
    int oskiValue = m_metaData.readInt();
    if (oskiValue != 0) {
      // The registry lookup may touch this buffer, so the position is restored to keep the read in
      // step; the stored code is shifted left four bits to form the handle id.
      final int mark = m_metaData.position;
      UserClassMeta meta = (UserClassMeta)registry.getHandleById(oskiValue << 4);
      superMeta = meta;
      m_metaData.position = mark;
    }
    superRef = m_metaData.readPackedInt();
    setClassName(m_metaData.readString());
    superClassName = m_metaData.readString();
    alias = m_metaData.readString();
    abstractClass = m_metaData.readBoolean();
    detachable = m_metaData.readBoolean();

    final int localFieldCount;
    int superCount;
    // The super must already be set here, because inheritedFieldCount sizes the array from its
    // fields and the prefix is copied from it.
    fields = new FieldMeta[(localFieldCount = m_metaData.readPackedInt())
                           + (superCount = inheritedFieldCount())];
    if (superCount > 0) {
      System.arraycopy(superMeta.fields, 0, fields, 0, superCount);
    }
    for (int i = superCount, limit = fields.length; i < limit; i++) {
      fields[i] = new FieldMeta(i, m_metaData, this);
    }

    loadFieldOrder = m_metaData.readInts();
    preloadCount = m_metaData.readPackedInt();
    fieldPosition = m_metaData.readInts();
    fieldCodes = m_metaData.readBytes();

    loadedMask = m_metaData.readPackedLong();
    hasNonPersistent = m_metaData.readBoolean();
    indexes = m_metaData.readStrings();

    // skip the reserved values
    m_metaData.advance(8);
  }

  /**
   * A qualified name such as "p.A.f" is stripped to "f" only when the prefix equals this class
   * name; any other qualifier is delegated up the super chain. The search runs from the end, so a
   * local field wins over an inherited one of the same name.
   */
  public int indexOfField(String name) {
    int dotAt = name.lastIndexOf(".");
    if (dotAt >= 0) {
      if (dotAt != getClassName2().length() ||
          !getClassName2().regionMatches(0, name, 0, dotAt)) {
        return superMeta != null ? superMeta.indexOfField(name) : -1;
      }
      name = name.substring(dotAt + 1);
    }

    FieldMeta[] meta = fields;
    for (int i = meta.length; i-- > 0; ) {
      if (meta[i].getName2().equals(name)) {
        return i;
      }
    }

    return -1;
  }

  public FieldMeta getFieldByName(String name) {
    int bp = indexOfField(name);
    return bp >= 0 ? fields[bp] : null;
  }

  public long getLoadedMask() {
    return loadedMask;
  }

  /**
   * With an entry the object is cached and only the preloaded fields are decoded; without one,
   * every field is decoded into a fresh instance. When not ready, the block is first converted to
   * the target layout and the read is redone on the target meta.
   */
  public Object readValue(CacheEntry entry, PackedBuffer reader, ObjectSession session) {
    if (ready) {
      return entry != null ?
             replayFields(entry, reader, session) :
             replayFieldsViaState(entry, reader, session);
    }
    else {
      final Class jc = getJavaClass();

      if (resolver == null || lastClass != jc) {
        resolver = new FieldMapper(this);
        lastClass = jc;
      }
      // convert the stored block to the layout of the current class
      final PackedBuffer dest = resolver.transform(reader, entry != null);
      // The converted block's end position becomes the load depth that replayFields uses as the
      // end of the data.
      session.loadDepth = dest.position;
      dest.position = 0;
      if (entry != null) {
        entry.setMetaData(resolver.target);
      }
      // A target equal to this meta would recurse without end, so it is treated as an internal
      // error.
      if (resolver.target == this) {
        throw ErrorMgr.newInternalException();
      }
      return resolver.target.readValue(entry, dest, session);
    }
  }

  /**
   * The state manager pulls each field value from session.inputBuffer; fields marked internal also
   * need the target pushed on the session's value stack while they load.
   */
  private PersistenceCapable replayFields(CacheEntry entry, PackedBuffer mb,
                                          ObjectSession session) {
    int saveLength = session.getLoadDepth();
    ObjectStateManager sm = (ObjectStateManager) entry;

    PersistenceCapable target = (PersistenceCapable) sm.getObject();
    if (target == null) {
      target = newPersistenceCapable(sm);
    }

    // only the preloaded fields are read now, the rest is kept as state bytes
    try {
      for (int i = 0; i < preloadCount; i++) {
        session.inputBuffer = mb;
        final int pi = loadFieldOrder[i];

        if (fields[pi].isInternal()) {
          try {
            session.pushValue(target);
            sm.loadField(target, pi);
          }
          finally {
            session.popValue();
          }
        }
        else {
          sm.loadField(target, pi);
        }
      }
      target.jdoReplaceFlags();
    }
    finally {
      session.inputBuffer = null;
    }

    // The bytes between the preload end and the load depth become the object's state bytes; for
    // example, a load depth of 40 and position 12 keeps 28 bytes. A negative length means the
    // preload read past the block.
    final int postLength = saveLength - mb.position;

    if (postLength >= 0) {
      byte stateBytes[] = new byte[postLength];
      System.arraycopy(mb.bytes, mb.position, stateBytes, 0, postLength);
      sm.setStateBytes(stateBytes);
      sm.resetFlags();
    }
    else {
      throw ErrorMgr.newInternalException();
    }

    return target;
  }

  private PersistenceCapable replayFieldsViaState(CacheEntry entry, PackedBuffer mb,
    ObjectSession session) {
    // The session's root node is borrowed with this meta for the duration of the load, then
    // restored, and the object receives a field-context state manager in its place.
    final ObjectStateManager sm = session.getRootNode();

    final ObjectType previous = sm.getMetaData();
    sm.setMetaData(this);

    PersistenceCapable target = newPersistenceCapable(sm);

    try {
      session.pushValue(target);
      for (int i = 0; i < loadFieldOrder.length; i++) {
        session.inputBuffer = mb;
        sm.loadField(target, loadFieldOrder[i]);
      }
    }
    finally {
      session.inputBuffer = null;
      session.popValue();
      target.jdoReplaceStateManager(session.newFieldContext(this));
      sm.setMetaData(previous);
    }
    return target;
  }

  /**
   * Advances over one stored value by walking every field code; fields coded -4 are consumed
   * through the registry, the rest by skipField.
   */
  public void skipValue(PackedBuffer m_metaData) {
    final HandleRegistry store = this.registry;
    final byte[] fieldCodes = this.fieldCodes;
    for (int k = 0; k < fieldCodes.length; k++) {
      final byte b = fieldCodes[k];
      if (b != -4) {
        m_metaData.skipField(b);
      }
      else {
        store.applyPayload(m_metaData);
      }
    }
  }

  public PersistenceCapable newPersistenceCapable(ObjectStateManager sm) {
    if (prototype == null) {
      createPrototype();
    }
    // the new instance keeps association with sm
    return prototype.jdoNewInstance(sm);
  }

  /**
   * Expects current at the start of the state bytes, which begin after the preloaded fields; for
   * example, with preloadCount 2 and fieldPosition[fieldId] 5 it skips the fields at load
   * positions 2, 3 and 4.
   */
  public PackedBuffer writeUnmodifiedUpTo(PackedBuffer current, int fieldId) {
    final byte fieldCodes[] = this.fieldCodes;
    final int limit = fieldPosition[fieldId];
    for (int i = preloadCount; i < limit; i++) {
      current.skipField(fieldCodes[i]);
    }
    return current;
  }

  public void writeValue(Object target, CacheEntry entry,
                         ObjectGraphWriter writer) {
    if (ready && target != null) {
      if (target instanceof InstanceCallbacks) {
        ((InstanceCallbacks) target).jdoPreStore();
      }

      PersistenceCapable capable = (PersistenceCapable) target;
      if (entry != null) {
        ObjectStateManager sm = (ObjectStateManager) entry;
        final byte[] stateBytes = sm.getStateBytes();

        // Without state bytes nothing was kept raw, so every persistent field is provided and
        // written anew.
        if (stateBytes == null) {
          capable.jdoProvideFields(loadFieldOrder);
          return;
        }

        for (int i = 0; i < preloadCount; i++) {
          capable.jdoProvideField(loadFieldOrder[i]);
        }

        // copy unmodified ranges of the stored block, write dirty fields anew
        PackedBuffer reader = entry.getOwner().wrapBuffer(stateBytes);
        final int[] loadFieldOrder = this.loadFieldOrder;
        final int effectiveFieldCount = loadFieldOrder.length;
        final byte[] fieldCodes = this.fieldCodes;
        int unmodifiedPos = 0;
        // Clean fields are only skipped, so their bytes accumulate in the pending range. A dirty
        // field first flushes that range, then skips its old bytes and provides the new value,
        // keeping the output in load order. For example, with preloadCount 2 and only position 3
        // dirty, the bytes of position 2 are copied, field 3 is provided, and the last flush
        // copies position 4.
        for (int i = preloadCount, fieldIndex;
             i < effectiveFieldCount;
             i++) {

          if (sm.isFieldDirty(fieldIndex = loadFieldOrder[i])) {
            writeUnmodifiedRange(reader, unmodifiedPos, writer);
            reader.skipField(fieldCodes[i]);
            unmodifiedPos = reader.position;

            capable.jdoProvideField(fieldIndex);
          }
          else {
            reader.skipField(fieldCodes[i]);
          }

        }
        writeUnmodifiedRange(reader, unmodifiedPos, writer);
      }
      else {
        // there is no instance in the cache.
        final ObjectSession session = writer.getSession();
        // No cache entry exists, so the root node is attached temporarily; the finally block
        // reattaches whatever entry the session holds for the object.
        ObjectStateManager sm = session.getRootNode();
        final ObjectType previous = sm.getMetaData();
        sm.setMetaData(this);
        try {
          capable.jdoReplaceStateManager(sm);
          capable.jdoProvideFields(loadFieldOrder);
        }
        finally {
          capable.jdoReplaceStateManager( (StateManager) session.findEntry(capable));

          sm.setMetaData(previous);
        }
      }
    }
    else {
      // Writing requires a current layout and a non-null target.
      throw ErrorMgr.newInternalException();
    }
  }

  /**
   * Copies the bytes of reader from fromAddress up to its position to writer.
   *
   * @param reader PackedBuffer
   * @param fromAddress int
   * @param writer ObjectGraphWriter
   */
  private void writeUnmodifiedRange(PackedBuffer reader,
                                    int fromAddress,
                                    ObjectGraphWriter writer) {
    try {
      // Empty ranges, for example two dirty fields in a row, write nothing.
      if (fromAddress < reader.position) {
        writer.writeBytesRange(reader.bytes, fromAddress,
                        reader.position - fromAddress);
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      // Prints the positions and buffer lengths involved before rethrowing, to help trace an
      // inconsistent range.
      System.out.println("*** writeUC, getClassName() = " + getClassName2());
      System.out.println("*** writeUC, unmodifiedPos = " + fromAddress);
      System.out.println("*** writeUC, originalBlock.m_pos = " + reader.position);
      System.out.println("*** writeUC, originalBlock.m_buffer.length = " + reader.bytes.length);
      System.out.println("*** writeUC, writerBlock.m_pos = " + writer.position);
      System.out.println("*** writeUC, writerBlock.m_buffer.length = " + writer.bytes.length);
      throw e;
    }
  }

  public void copyFieldsInto(ObjectStateManager source,
                             PersistenceCapable target) {
    // The prototype is attached to the source state manager, and all field values are then copied
    // into target by jdoCopyFields over every field index.
    if (prototype == null) {
      createPrototype();
    }

    prototype.jdoReplaceStateManager(source);
    target.jdoCopyFields(prototype, getIdentityOrder());
  }

  public Object readOptional(CacheEntry entry, boolean background) {
    // A background copy of all fields is made when requested or when the class has non-persistent
    // fields; otherwise null tells the caller that no copy exists.
    if (background || hasNonPersistent) {

      PersistenceCapable originalCapable = (PersistenceCapable) entry.getObject();
      PersistenceCapable backgroundCapable = originalCapable.jdoNewInstance((ObjectStateManager) entry);

      backgroundCapable.jdoCopyFields(originalCapable, getIdentityOrder());
      return backgroundCapable;
    }
    else {
      return null; // no background copy is needed
    }
  }

  public void copyValue(Object target, Object source) {
    ((PersistenceCapable) target).jdoCopyFields( (PersistenceCapable) source, getIdentityOrder());
  }

  /**
   * For example, three fields give {0, 1, 2}; the array is built once and reused.
   */
  private int[] getIdentityOrder() {
    if (identityOrder == null) {
      identityOrder = new int[fields.length];

      for (int i = identityOrder.length; i-- > 0; ) {
        identityOrder[i] = i;
      }
    }
    return identityOrder;
  }

  /**
   * Equal handles or class names match directly. When both Java classes are loaded, the inherited
   * class-based check decides. Otherwise the handle's super chain is walked by name until it ends
   * at null, which yields false.
   */
  public boolean isAssignableFrom2(ObjectType handle) {
    if (handle == null) {
      return false;
    }
    if (handle == this || handle.getClassName2().equals(getClassName2())) {
      return true;
    }
    if (javaClass != null && handle.javaClass != null) {
      return super.isAssignableFrom2(handle);
    }
    if (!(handle instanceof UserClassMeta)) {
      return false;
    }
    return isAssignableFrom2(((UserClassMeta) handle).getSuperMeta());
  }

  /**
   * A meta that is not current stands for the FieldMapper target it converts to.
   */
  public UserClassMeta getConcreteMeta() {
    if (ready) {
      return this;
    }
    if (resolver == null) {
      resolver = new FieldMapper(this);
    }
    return resolver.target;
  }

  public int[] getLoadFieldOrder() {
    return loadFieldOrder;
  }

  public int[] getFieldPosition() {
    return fieldPosition;
  }

  public byte[] getFieldCodes() {
    return fieldCodes;
  }

  /**
   * For fields coded -4: without preload every value is read through the registry. With preload, a
   * positive skip size means an inline value, a negative one a reference whose id is recorded in
   * ctx, and zero leaves nothing further to read.
   */
  public void readRecord(long recId, PackedBuffer reader, boolean preload,
                         FetchContext ctx) throws IOException {
    final byte fieldCodes[] = this.fieldCodes;
    for (byte fieldCode : fieldCodes) {
      byte b;
      if ( (b = fieldCode) == -4) {
        int payload;
        if (!preload || (payload = reader.readSkipSize()) > 0) {
          registry.readValue(recId, reader, ctx);
        }
        else if (payload < 0) {
          ctx.addReference(recId, reader.readPackedLong());
        }
      }
      else {
        reader.skipField(b);
      }
    }
  }

  public void visitRecord(long recId, PackedBuffer reader,
                          ExportVisitor builder) {
    builder.beginObject(recId, this);
    traverseFields(reader, true, builder);
    builder.endObject(recId, this);
  }

  public void visitValue(PackedBuffer reader, ExportVisitor builder) {
    traverseFields(reader, false, builder);
  }

  /**
   * Emits each persistent field in load order. For fields coded -4 with expectSize, a skip size of
   * zero is written as null and a negative one as a reference. Otherwise the nested value is read
   * with the handle of the field's declared type. visitRecord passes true and visitValue false.
   */
  public void traverseFields(PackedBuffer reader, boolean expectSize,
                             ExportVisitor builder) {
    final byte fieldCodes[] = this.fieldCodes;
    final int persistentCount = fieldCodes.length;
    FieldMeta fieldMeta;
    builder.beginClass(this);
    for (int i = 0; i < persistentCount; i++) {
      fieldMeta = fields[loadFieldOrder[i]];
      builder.beginField(fieldMeta);
      final byte typeCode;
      switch (typeCode = fieldCodes[i]) {
        case -4:
          int payload;
        if (expectSize && (payload = reader.readSkipSize()) <= 0) {
          if (payload != 0) {
            builder.writeReference(reader.readPackedLong());
          }
          else {
            builder.writeNull();
          }
        }
        else {
          registry.readValueInto(reader, builder, registry.getHandleForClass(fieldMeta.getType(), true));
        }
        break;
        case -3:
          builder.writeString(reader.readString());
        break;
        default:
          fieldMeta.getTypeCode().visitValue(reader, builder);
      }
      builder.endField(fieldMeta);
    }
    builder.endClass(this);
  }

  /**
   * Writes the class tag, an optional super tag, one empty tag per local field and one empty tag
   * per index.
   */
  public void describe(XmlWriter writer, boolean schemaIfCan) {
    final String className = getClassName2();
    writer.openTag(className);
    if (superMeta != null) {
      writer.openTag("super");
      writer.print(superClassName);
      writer.closeTag("super");
    }
    writer.openTag("fields");
    FieldMeta field;
    for (int i = inheritedFieldCount(); i < fields.length; i++) {
      field = fields[i];
      writer.openTag(field.getName2());
      writer.closeTag(field.getName2());
    }
    writer.closeTag("fields");

    writer.openTag("indexes");
    for (int i = 0; i < indexes.length; i++) {
      writer.openTag(indexes[i]);
      writer.closeTag(indexes[i]);
    }
    writer.closeTag("indexes");
    writer.closeTag(className);
  }

  public String getPackagePattern() {
    return "User Defined";
  }

  /**
   * The index is relative to the local fields; with 3 inherited fields, local field 0 is
   * fields[3].
   */
  public FieldMeta getLocalField(int fieldIndex) {
    return fields[fieldIndex + inheritedFieldCount()];
  }

  /**
   * The argument is ignored; the instance is created with a null state manager.
   */
  public Object newInstance2(String string) {
    return newPersistenceCapable(null);
  }

  /**
   * Renames the registry entry, sets the new name on this meta and on every meta reached through
   * resolveSuperMeta, then drops the cached class so the next getJavaClass loads by the new name.
   */
  public void renameClass(String className) {
    registry.renameEntry(this, className);
    for (UserClassMeta meta = this; meta != null; meta = meta.resolveSuperMeta()) {
      meta.setClassName(className);
    }
    clearJavaClass();
  }

  /**
   * Every meta in the super chain that has the field registers an alias for the old name before
   * the field itself is renamed.
   */
  public void renameField(String tupleName, String fieldName) {
    for (UserClassMeta meta = this; meta != null;
         meta = meta.resolveSuperMeta()) {
      FieldMeta fieldMeta;
      if ( (fieldMeta = meta.getFieldByName(tupleName)) != null) {
        registry.addClassAlias(meta, tupleName, fieldName);
        fieldMeta.setName(fieldName);
      }
    }
  }

  UserClassMeta resolveSuperMeta() {
    // superRef 0 means no super; otherwise, for example, 5 gives handle id 80.
    return superRef == 0 ? null : (UserClassMeta)registry.getHandleById(superRef << 4);
  }

  void clearResolver() {
    resolver = null;
  }

  /**
   * Fields with a type code are listed by name. Fields without one are looked up by type name:
   * strings and dates are listed plainly, collections as "name.size()", and other types are left
   * out. The result is sorted alphabetically.
   */
  public String[] getSortedFieldNames() {
    final ArrayList fieldNames;
    fieldNames = new ArrayList();
    FieldMeta fieldMeta;
    ObjectType handle;
    for (FieldMeta meta : fields) {
      fieldMeta = meta;
      if (fieldMeta.getTypeCode() == null) {
        handle = getRegistry().getHandleForName(fieldMeta.getTypeName(), true);
        if (handle instanceof StringType || handle instanceof DateHandler) {
          fieldNames.add(fieldMeta.getName2());
        }
        else if (handle instanceof CollectionType) {
          fieldNames.add(fieldMeta.getName2() + ".size()");
        }
      }
      else {
        fieldNames.add(fieldMeta.getName2());
      }
    }
    Collections.sort(fieldNames);
    return (String[])fieldNames.toArray(new String[fieldNames.size()]);
  }

  /**
   * With a name prefix, collects declared non-void methods starting with it, except the
   * jdo-generated ones, plus fields whose names start with it; a null name is handled by the
   * superclass.
   */
  public void collectMethods(String name, List entries, String signature) {
    if (name != null) {
      final java.lang.reflect.Method methods[] = getJavaClass().getDeclaredMethods();
      for (int i = methods.length; i-- > 0; ) {
        final java.lang.reflect.Method method = methods[i];
        final String methodName = method.getName();
        if (method.getReturnType() != Void.TYPE &&
            methodName.startsWith(name) &&
            !methodName.startsWith("jdo")) {
          entries.add(new MemberEntry(methods[i]));
        }
      }
      FieldMeta[] meta = fields;
      for (int i = meta.length; i-- > 0; ) {
        if (name == null || !meta[i].getName2().startsWith(name)) {
          continue;
        }
        entries.add(new MemberEntry(meta[i]));
      }
    }
    else {
      super.collectMethods(name, entries, signature);
    }
  }

  /**
   * The unchecked cast to T is erased, so the throwable is thrown as it is while the compiler sees
   * no checked exception; the return type only lets callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t)
      throws T {
    throw (T) t;
  }
}
