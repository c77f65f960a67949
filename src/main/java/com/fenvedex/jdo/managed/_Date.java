/*
 * A java.util.Date that reports its use to the CacheEntry owning it as a persistent field. The
 * overridden getters, comparisons, hashCode and string forms call makeReady first, and each setter
 * calls makeDirty before changing the time. makeReady passes fieldIx to the owner's evict, and
 * makeDirty passes it to markFieldDirty. Both do nothing while owner is null. Serialization writes
 * a plain Date with the same millisecond value.
 */
package com.fenvedex.jdo.managed;

import com.fenvedex.cache.CacheEntry;
import com.fenvedex.jdo.ManagedSysClass;

import java.util.Date;

/**
 * A Date that is used for managed Dates.
 */
public class _Date extends Date implements ManagedSysClass {

    private CacheEntry owner;
    private int fieldIx;

    public _Date() {
        super();
    }

    public _Date(long date) {
        super(date);
    }

    public Object clone() {
        makeReady();
        return super.clone();
    }

    public int getYear() {
        makeReady();
        return super.getYear();
    }

    public int getMonth() {
        makeReady();
        return super.getMonth();
    }

    public int getDate() {
        makeReady();
        return super.getDate();
    }

    public int getDay() {
        makeReady();
        return super.getDay();
    }

    public int getHours() {
        makeReady();
        return super.getHours();
    }

    public int getMinutes() {
        makeReady();
        return super.getMinutes();
    }

    public int getSeconds() {
        makeReady();
        return super.getSeconds();
    }

    public long getTime() {
        makeReady();
        return super.getTime();
    }

    public boolean before(Date when) {
        makeReady();
        return super.before(when);
    }

    public boolean after(Date when) {
        makeReady();
        return super.after(when);
    }

    public boolean equals(Object obj) {
        // Unlike the managed collections, equals here calls makeReady on this date rather than
        // refreshing the argument.
        makeReady();
        return super.equals(obj);
    }

    public int compareTo(Date when) {
        makeReady();
        return super.compareTo(when);
    }

    public int hashCode() {
        // hashCode also calls makeReady, so an attached date used as a hash key calls the owner's
        // evict on every lookup.
        makeReady();
        return super.hashCode();
    }

    public String toString() {
        makeReady();
        return super.toString();
    }

    public String toLocaleString() {
        makeReady();
        return super.toLocaleString();
    }

    public String toGMTString() {
        makeReady();
        return super.toGMTString();
    }

    public int getTimezoneOffset() {
        makeReady();
        return super.getTimezoneOffset();
    }

    // The following methods modify Date instance, so "dirty" check is needed

    public void setYear(int year) {
        // No comparison with the old value is made. For example, setTime(0) on a date already
        // holding 0 still marks the field dirty.
        makeDirty();
        super.setYear(year);
    }

    public void setMonth(int month) {
        makeDirty();
        super.setMonth(month);
    }

    public void setDate(int date) {
        makeDirty();
        super.setDate(date);
    }

    public void setHours(int hours) {
        makeDirty();
        super.setHours(hours);
    }

    public void setMinutes(int minutes) {
        makeDirty();
        super.setMinutes(minutes);
    }

    public void setSeconds(int seconds) {
        makeDirty();
        super.setSeconds(seconds);
    }

    public void setTime(long time) {
        makeDirty();
        super.setTime(time);
    }

    public Object writeReplace() {

        // getTime goes through makeReady before the copy is built, so the written Date holds the
        // value read after that call.
        return new Date(getTime());
    }

    // Implementation of ManagedSysClass methods

    public void setOwner(CacheEntry owner) {
        this.owner = owner;
    }

    public CacheEntry getOwner() {
        return owner;
    }

    public void setFieldIx(int ix) {
        fieldIx = ix;
    }

    /**
     * With a null owner both hooks return at once, so a detached _Date acts as a plain Date.
     */
    public void makeReady() { if (owner != null) owner.evict(fieldIx); }

    public void makeDirty() { if (owner != null) owner.markFieldDirty(fieldIx); }
}
