/*
 * A keyed cache whose entries carry numeric weights and which evicts entries once their summed
 * weight goes over a maximum. Entries sit in a doubly linked list between two sentinel nodes, with
 * a HashMap from key to node for lookup. add and get move an entry to the front, so the back holds
 * the least recently touched entry. The total weight is cached and recomputed by walking the list
 * whenever mDirtyWeight is set. Evicted, deleted and cleared entries go to the optional cleanup
 * handler.
 */
package com.dordanor.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WeightedCache<K, V> implements AbstractQueue.Dequeue<V>
{
	/**
	 * List cell. The two sentinels keep null key, value and weight and are never put in mNodes.
	 */
	private final class Node
	{
		public WeightedCache<K, V>.Node next = null;
		public WeightedCache<K, V>.Node prev = null;
		public Number weight = null;
		public K key = null;
		public V value = null;
	};

	/**
	 * Picks the node just before the tail sentinel, the least recently added or read entry, and
	 * returns null on an empty list so eviction stops.
	 */
	public final EvictionPolicy LRU = new EvictionPolicy()
	{

		@Override
		public WeightedCache.Node evict(WeightedCache.Node head, WeightedCache.Node tail)
		{
			WeightedCache.Node n = tail.prev;
			if (n == head)
			{
				n = null;
			}
			return n;
		}
	};

	public interface EvictionPolicy
	{
		/**
		 * Returns the node that should be evicted
		 *
		 * @param head The cached head
		 * @param tail The cached tail
		 *
		 * @return The node to evict (or null)
		 */
		public WeightedCache.Node evict(WeightedCache.Node head, WeightedCache.Node tail);
	}

	public interface CleanupHandler<K, V>
	{
		/**
		 * Called for every node that is deleted or on clear
		 */
		public void cleanup(K key, V value, Number weight);
	}


	private WeightedCache<K, V>.Node mHead = new WeightedCache.Node();
	private WeightedCache<K, V>.Node mTail = new WeightedCache.Node();

	private HashMap<K, WeightedCache<K, V>.Node> mNodes = new HashMap<>();

	/**
	 * Effectively unbounded at first, so nothing is evicted until setMaxWeight lowers it.
	 */
	private double mMaxWeight = Double.MAX_VALUE;

	private EvictionPolicy mEvictionPolicy = LRU;
	private CleanupHandler mCleanupHandler;

	/**
	 * mWeightCache holds the summed weight and is valid only while this flag is false.
	 */
	private boolean mDirtyWeight = false;
	private double mWeightCache;

	public WeightedCache()
	{
		mHead.next = mTail;
		mTail.prev = mHead;
	}

	public boolean contains(K key)
	{
		return mNodes.get(key) != null;
	}

	/**
	 * Refuses instead of evicting. With a maximum of 10 and a current weight of 6, a weight of 4
	 * is rejected because 10 is not below 10. Replacing a key is checked against the full current
	 * weight, including the entry being replaced.
	 */
	public boolean tryAdd(K key, V value, Number weight)
	{
		if (getWeight() + weight.doubleValue() < mMaxWeight)
		{
			add(key, value, weight);
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean tryAdd(K key, V value)
	{
		return tryAdd(key, value, 1);
	}

	/**
	 * An existing key reuses its node, which is unlinked first; a new key gets a fresh node.
	 * Either way the node goes to the front and eviction runs. Example: with a maximum of 10
	 * holding weights 4 and 4, adding 5 gives 13, so the older 4 is evicted and 9 remains.
	 */
	public void add(K key, V value, Number weight)
	{
		WeightedCache<K, V>.Node n = mNodes.get(key);
		if (n != null)
		{
			detachNode(n);
		}
		else
		{
			n = new WeightedCache.Node();
			n.key = key;
			mNodes.put(key, n);
		}

		n.value = value;
		n.weight = weight;

		attachNodeAfter(n, mHead);

		// We may need to evict old nodes...
		mDirtyWeight = true;
		evictIfNeeded();
	}

	public void add(K key, V value)
	{
		add(key, value, 1);
	}

	/**
	 * A hit moves the entry to the front, so reads count as use for LRU.
	 */
	public V get(K key)
	{
		WeightedCache<K, V>.Node n = mNodes.get(key);
		if (n == null)
		{
			return null;
		}

		// Reorder and return
		detachNode(n);
		attachNodeAfter(n, mHead);
		return n.value;
	}

	public void delete(K key)
	{
		WeightedCache<K, V>.Node n = mNodes.get(key);
		if (n == null)
		{
			return;
		}

		detachNode(n);
		mNodes.remove(n.key);
		if (mCleanupHandler != null)
		{
			mCleanupHandler.cleanup(n.key, n.value, n.weight);
		}

		mDirtyWeight = true;
	}

	/**
	 * Changes value and weight in place without moving the entry, then may evict.
	 */
	public void updateValue(K key, V value, Number weight)
	{
		WeightedCache<K, V>.Node n = mNodes.get(key);
		if (n == null)
		{
			return;
		}

		n.weight = weight;
		n.value = value;

		mDirtyWeight = true;
		evictIfNeeded();
	}

	public double getWeight()
	{
		if (mDirtyWeight)
		{
			mDirtyWeight = false;
			mWeightCache = 0;
			for (WeightedCache.Node i = mHead.next; i != mTail;)
			{
				mWeightCache += i.weight.doubleValue();
				i = i.next;
			}
		}
		return mWeightCache;
	}

	public CleanupHandler getCleanupHandler()
	{
		return mCleanupHandler;
	}

	public void setCleanupHandler(CleanupHandler<K, V> pCleanupHandler)
	{
		mCleanupHandler = pCleanupHandler;
	}

	public Number getMaxWeight()
	{
		return mMaxWeight;
	}

	/**
	 * Eviction runs at once, so lowering the maximum can drop entries.
	 */
	public void setMaxWeight(Number pMaxWeight)
	{
		mMaxWeight = pMaxWeight.doubleValue();

		// We may need to evict old nodes...
		evictIfNeeded();
	}

	public long size()
	{
		return mNodes.size();
	}

	/**
	 * Takes from the front, that is the most recently added or read entry, and does not call the
	 * cleanup handler.
	 */
	public V dequeue()
	{
		WeightedCache<K, V>.Node n = mHead.next;
		if (n == mTail)
		{
			return null;
		}

		detachNode(n);
		mNodes.remove(n.key);
		mDirtyWeight = true;

		return n.value;
	}

	/**
	 * Empties the map first, then passes each listed entry to the cleanup handler, then relinks
	 * the sentinels so the list is empty.
	 */
	public void clear()
	{
		mNodes.clear();

		CleanupHandler h = getCleanupHandler();
		if (h != null)
		{
			// Try using the cleanup for invalidate...
			for (WeightedCache.Node i = mHead.next; i != mTail && i != null;)
			{
				h.cleanup(i.key, i.value, i.weight);
				i = i.next;
			}
		}

		mHead.next = mTail;
		mTail.prev = mHead;
		mWeightCache = 0;
		mDirtyWeight = false;
	}

	/**
	 * Both follow HashMap order, not recency order.
	 */
	public List<K> allKeys()
	{
		return new ArrayList<K>(mNodes.keySet());
	}

	public List<V> allValues()
	{
		List<V> res = new ArrayList<>(mNodes.size());
		for (WeightedCache<K, V>.Node n : mNodes.values())
		{
			res.add(n.value);
		}
		return res;
	}

	/**
	 * Subtracts each evicted weight from a local total instead of rescanning, then marks the total
	 * dirty so the next getWeight recomputes it. Stops early when the policy returns null.
	 */
	protected void evictIfNeeded()
	{
		boolean evicted = false;
		double weight = getWeight();
		CleanupHandler h = getCleanupHandler();

		while (weight > mMaxWeight && mNodes.size() > 0)
		{
			// Need to evict
			WeightedCache.Node node = mEvictionPolicy.evict(mHead, mTail);
			if (node == null)
			{
				break;
			}

			weight -= node.weight.doubleValue();
			detachNode(node);
			mNodes.remove(node.key);
			if (h != null)
			{
				h.cleanup(node.key, node.value, node.weight);
			}

			evicted = true;
		}

		if (evicted)
		{
			mDirtyWeight = true;
		}
	}

	/**
	 * Unlinks n from its neighbours but leaves its own prev and next links and its map entry
	 * unchanged.
	 */
	private void detachNode(WeightedCache<K, V>.Node n)
	{
		n.prev.next = n.next;
		n.next.prev = n.prev;
	}

	/**
	 * Links n between nAfter and nAfter's old successor; n must not be linked anywhere else, so
	 * callers detach it first.
	 */
	private void attachNodeAfter(WeightedCache<K, V>.Node n, WeightedCache<K, V>.Node nAfter)
	{
		WeightedCache<K, V>.Node oldNext = nAfter.next;
		nAfter.next = n;
		oldNext.prev = n;
		n.next = oldNext;
		n.prev = nAfter;
	}
}
