package com.fenvedex.classfile;

/**
 * Can resolve the references in a runtime object.
 */
public interface ReferenceResolver
{
	/**
	 * Resolves a class reference
	 */
	Object resolveClass(Utf8Value className);

	/**
	 * Resolves a member named by its class, name and descriptor.
	 */
	Object resolveMethod(Utf8Value className, Utf8Value memberName, Utf8Value descr);

	Object resolveField(Object owner, Utf8Value className, Utf8Value memberName, Utf8Value descr);
}
