/*
 * Hands out TCP port numbers counting up from a first port. Ports are reused in first-in-first-out
 * order, with at most 100 in use at once.
 */
package com.oblavel.doorsbridge.dxl;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;

/**
 * A pool of DXLServer port numbers.
 */
public class DXLServerPortPool extends GenericObjectPool<Integer> {

	public static class Factory implements PooledObjectFactory<Integer> {

		/**
		 * Next port to create. makeObject and destroyObject are synchronized because both change
		 * it.
		 */
		private int nextPortNo;

		public Factory(final int firstPortNo) {
			this.nextPortNo = firstPortNo;
		}

		@Override
		public synchronized PooledObject<Integer> makeObject() throws Exception {
			return new DefaultPooledObject<Integer>(nextPortNo++);
		}

		@Override
		public synchronized void destroyObject(final PooledObject<Integer> portNo)
				throws Exception {
			// Only the highest port issued is given back to the counter. For example, from 5093
			// after three creations the counter is 5096; destroying 5095 makes it 5095, while
			// destroying 5093 leaves it.
			if (portNo != null && portNo.getObject() != null
					&& portNo.getObject().intValue() == nextPortNo - 1)
				nextPortNo--;
		}

		@Override
		public boolean validateObject(final PooledObject<Integer> portNo) {
			// A port at or above the counter is no longer valid, such as one whose number was
			// handed back by destroyObject.
			if (portNo == null || portNo.getObject() == null
					|| portNo.getObject().intValue() >= nextPortNo)
				return false;
			else
				return true;
		}

		@Override
		public void activateObject(final PooledObject<Integer> portNo)
				throws Exception {
		}

		@Override
		public void passivateObject(final PooledObject<Integer> portNo)
				throws Exception {
		}

	}

	public DXLServerPortPool(final int firstPortNo) {
		super(new Factory(firstPortNo));
		// FIFO order reuses the longest-idle port first. A maxIdle of -1 places no limit on idle
		// ports.
		setLifo(false);
		setMaxTotal(100);
		setMinIdle(8);
		setMaxIdle(-1);
	}

}
