/*
 * Predicate that ListBucketCache.remove applies to each element, given the caller's argument.
 */
package com.garneza.tsm.util.cache;

public interface RemoveDecisionMaker<T> {

	public boolean removeable(T obj, Object param);
}
