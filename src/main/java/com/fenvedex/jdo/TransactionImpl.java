/*
 * Implements the JDO Transaction for one persistence manager. It passes begin, commit, rollback
 * and the active check to an ObjectSession, and it holds the option flags and an optional
 * Synchronization callback. The lifecycle calls lock the PMImpl monitor and first check whether a
 * transaction is active, so begin must come before commit or rollback. Any RuntimeException from
 * these calls goes to ErrorMgr.onError, and whatever that returns is thrown. Turning on
 * optimistic, retainValues or restoreValues also turns on nontransactionalRead, and
 * assertReadEnabled uses that flag to allow reads outside a transaction.
 */
package com.fenvedex.jdo;

import com.fenvedex.cache.ObjectSession;

import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;
import javax.transaction.Status;
import javax.transaction.Synchronization;

public class TransactionImpl implements Transaction {
    
    /**
     * Also serves as the lock for begin, commit, rollback, isActive, assertReadEnabled and
     * setRestoreValues, so these calls on one manager run one at a time.
     */
    PMImpl     persistenceManager;
    
    private ObjectSession core;
    
    boolean optimistic;
    boolean retainValues;
    boolean restoreValues;
    boolean nontransactionalRead;      // implied by retainValues and optimistic
    boolean nontransactionalWrite;
    /**
     * Optional callback. When it is null, commit and rollback skip the notifications.
     */
    Synchronization sync;
    
    TransactionImpl(PMImpl persistenceManager, ObjectSession core) {
        this.persistenceManager = persistenceManager;
        this.core               = core;
    }
    
    public void begin() {
        try {
            synchronized (persistenceManager) {
                // The check comes before the session call, so a second begin without a commit or
                // rollback fails and never reaches core.beginTx.
                persistenceManager.assertNoActiveTransaction();
                core.beginTx();
            }
        } catch (RuntimeException e) { throw ErrorMgr.onError(e); }
    }
    
    public void commit() {
        
        try {
            synchronized (persistenceManager) {
                persistenceManager.assertActiveTransaction();
                
                // beforeCompletion runs before the session commits. If it throws, core.commit is
                // never reached and afterCompletion is not called.
                if (sync != null) sync.beforeCompletion();
                
                core.commit();
                
                // Reached only when core.commit returns normally, so STATUS_COMMITTED is reported
                // only for a commit that did not throw.
                if (sync != null) sync.afterCompletion(Status.STATUS_COMMITTED); 
            }
            
        } catch (RuntimeException e) { throw ErrorMgr.onError(e); }
    }
    
    public void rollback() {
        
        try {
            synchronized (persistenceManager) {
                persistenceManager.assertActiveTransaction();
                
                core.rollback();
                
                // Rollback makes no beforeCompletion call. It makes only this afterCompletion
                // call, once the session has rolled back.
                if (sync != null) sync.afterCompletion(Status.STATUS_ROLLEDBACK);
            }
            
        } catch (RuntimeException e) { throw ErrorMgr.onError(e); }
    }
    
    public boolean  isActive() {
        synchronized (persistenceManager) {
            return core.isInTransaction(); 
        }
    }
    
    public void assertReadEnabled() {
        synchronized (persistenceManager) {
            // A read passes if either test holds. For example, after setOptimistic(true) and no
            // begin, the read still passes, because the setter turned the flag on.
            if (!nontransactionalRead && 
                !core.isInTransaction())    throw ErrorMgr.newUserException("Transaction is not active");
        }
    }
    
    public PersistenceManager getPersistenceManager() { return persistenceManager; }
    
    public void setOptimistic(boolean optimistic) { 
        this.optimistic = optimistic;
        // This only ever turns the flag on. After setOptimistic(true) then setOptimistic(false),
        // nontransactionalRead stays true.
        if (optimistic)    nontransactionalRead = true;
    }
    
    public boolean getOptimistic() { return optimistic; }
    
    public void setRetainValues(boolean retainValues) {
        
        this.retainValues = retainValues;
        if (retainValues)     nontransactionalRead = true;
    }
    
    public boolean getRetainValues() { return retainValues; }
    
    public void setRestoreValues(boolean restoreValues) { 
        
        synchronized (persistenceManager) {
            // Unlike the other option setters, this one is refused while a transaction is active.
            persistenceManager.assertNoActiveTransaction();
            
            this.restoreValues = restoreValues;
            if (restoreValues)    nontransactionalRead = true;
        }
    }
    
    public boolean getRestoreValues() { return restoreValues; }
    
    public void setNontransactionalRead(boolean nontransactionalRead) {
        this.nontransactionalRead = nontransactionalRead;
    }
    
    public boolean getNontransactionalRead() { return nontransactionalRead; }
    
    public void setNontransactionalWrite(boolean nontransactionalWrite) {
        
        this.nontransactionalWrite = nontransactionalWrite;
    }
    
    public boolean getNontransactionalWrite() { return nontransactionalWrite; }
    
    public void setSynchronization(Synchronization sync) { this.sync = sync; }
    
    public Synchronization getSynchronization() { return sync; }
    
    // JDO 2+ members, not supported by this implementation
    
    public boolean getRollbackOnly() { return false; }
    /**
     * These options cannot be set: each setter throws, while the getters report false or null.
     */
    public void setRollbackOnly() { throw ErrorMgr.newUnsupportedOptionException(); }
    public String getIsolationLevel() { return null; }
    public void setIsolationLevel(String level) { throw ErrorMgr.newUnsupportedOptionException(); }
    public Boolean getSerializeRead() { return null; }
    public void setSerializeRead(Boolean serialize) { throw ErrorMgr.newUnsupportedOptionException(); }
    
}
