package org.apache.commons.pool2.impl;

import org.apache.commons.pool2.KeyedPooledObjectFactory;

/**
 * Stand-in for the OptimizedKeyedObjectPool that no served commons-pool holds: a
 * {@link GenericKeyedObjectPool} that validates each object when it is borrowed.
 */
public class OptimizedKeyedObjectPool<K, T> extends GenericKeyedObjectPool<K, T> {

	public OptimizedKeyedObjectPool(KeyedPooledObjectFactory<K, T> factory) {
		super(factory);
		setTestOnBorrow(true);
	}
}
