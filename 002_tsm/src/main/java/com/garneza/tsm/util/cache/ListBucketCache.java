/*
 * A bounded FIFO queue that stores elements in a linked list of ArrayList buckets, oldest bucket
 * first, with curSize counting elements across all of them. push appends to curBucket, the tail,
 * and opens a new bucket when the cache is empty or the tail has reached bucketSize. pop, pop(int)
 * and popBucket take from the head, remove filters anywhere, and each drops any bucket it empties.
 * When the cache is full, push follows workMode: it rejects, waits on the instance monitor until a
 * removal notifies, or discards the oldest element or bucket and retries. The queue methods
 * synchronize on the instance, which is also the wait/notify monitor.
 */
package com.garneza.tsm.util.cache;

import com.garneza.tsm.util.StringFormater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 带桶的缓存
 */
public class ListBucketCache<T> implements Cache<T> {

    private static final Logger logger = LoggerFactory.getLogger(ListBucketCache.class);

    /**
     * 默认的缓存大小
     */
    public static final int DEFAULT_CACHE_SIZE = 10000;
    /**
     * 默认的桶大小
     */
    public static final int DEFAULT_BUCKET_SIZE = 100;

    /**
     * 缓存大小
     */
    private int size = DEFAULT_CACHE_SIZE;
    /**
     * 当前缓存大小
     */
    private int curSize = 0;
    /**
     * 桶的大小
     */
    private int bucketSize = DEFAULT_BUCKET_SIZE;

    /**
     * 当前缓存类型
     */
    private BucketCacheWorkMode workMode = BucketCacheWorkMode.DISCARD_WORKMODE;

    /**
     * The head is the oldest bucket. Buckets emptied by pop, pop(int) or remove are unlinked, so
     * while curSize > 0 the head holds at least one element.
     */
    private List<List<T>> buckets = new LinkedList<List<T>>();
    /**
     * The tail bucket that push appends to. It is only reused while curSize > 0, because push
     * opens a fresh bucket whenever the cache is empty.
     */
    private List<T> curBucket;

    /**
     * 带桶的缓存
     * 
     * @param size
     *            缓存大小
     * @param bucketSize
     *            桶大小
     */
    public ListBucketCache(int size, int bucketSize) {
        // A bucketSize above size is rejected, e.g. new ListBucketCache(50, 100) throws here.
        if (bucketSize < 0 || bucketSize > size) {
            throw new IllegalArgumentException("BucketSize is negative or is less than size!");
        }
        if (size < bucketSize) {
            throw new IllegalArgumentException("Cache size is less than bucketSize!");
        }
        this.size = size;
        this.bucketSize = bucketSize;
    }

    /**
     * 使用默认的桶大小和缓存大小
     */
    public ListBucketCache() {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garneza.tsm.util.cache.Cache#getAvailable()
     */
    @Override
    public synchronized int getAvailable() {
        int ret = this.size - this.curSize;
        // Clamped because setSize can lower size below curSize, e.g. size 80 with curSize 100
        // gives 0, not -20.
        return ret > 0 ? ret : 0;
    }

    @Override
    public int getSize() {
        return this.size;
    }

    @Override
    public synchronized int getUsed() {
        return this.curSize;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garneza.tsm.util.cache.Cache#isFull()
     */
    @Override
    public synchronized boolean isFull() {
        // Uses >= rather than == because setSize can shrink size below the number of stored
        // elements.
        return curSize >= size;
    }

    /**
     * 
     * 
     * @See com.garneza.tsm.util.cache.Cache#pop()
     */
    @Override
    public synchronized T pop() {
        if (curSize > 0) {
            List<T> bucket = buckets.get(0);
            // ArrayList.remove(0) shifts the rest of the bucket, so its cost grows with
            // bucketSize.
            T ret = bucket.remove(0);
            curSize--;
            if (bucket.size() == 0) {
                // If the emptied head was also curBucket, curSize is now 0, so the next push opens
                // a new bucket rather than reusing this detached one.
                buckets.remove(0);
            }
            // Every pop that leaves a free slot wakes a pusher blocked in wait(), e.g. size
            // 10000, curSize 10000 -> 9999.
            if (curSize < size && workMode.equals(BucketCacheWorkMode.BLOCK_WORKMODE)) {
                this.notify();          //缓存队列处理空闲,通知等待线程.
            }
            return ret;
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garneza.tsm.util.cache.Cache#pop(int)
     */
    @Override
    public synchronized Collection<T> pop(int size) {
        // The parameter size hides the field; the capacity is read as this.size below.
        int tmpSize = size;
        if (curSize > 0) {
            List<T> ret = new LinkedList<T>();
            while (tmpSize > 0 && !buckets.isEmpty()) {
                List<T> bucket = buckets.get(0);
                // Whole buckets are moved while they fit, then the remainder is peeled off the
                // next one. With buckets of 3 and 5 and size 4, the first bucket is taken whole
                // (tmpSize 1), then one element is taken from the second, and curSize goes from 8
                // to 4.
                if (bucket.size() <= tmpSize) {
                    ret.addAll(bucket);
                    tmpSize -= bucket.size();
                    buckets.remove(0);
                } else {
                    for (int j = 0; j < tmpSize; j++) {
                        ret.add(bucket.get(0));
                        bucket.remove(0);
                    }
                    tmpSize = 0;
                }
            }

            // tmpSize is left over only when the buckets ran out first, so everything was taken.
            // For example, curSize 8 and pop(10) sets curSize to 0, whereas subtracting would give
            // -2.
            if (tmpSize > 0) {
                curSize = 0;                                    //清空所有缓存队列.
            } else {
                curSize -= size;
            }

            // Every pop that leaves a free slot wakes blocked pushers. notifyAll is used when more
            // than one slot was freed.
            if (curSize < this.size
                    && workMode.equals(BucketCacheWorkMode.BLOCK_WORKMODE)) {     //缓存队列处理空闲,通知等待线程.
                // The choice between notify and notifyAll uses the requested count, not the number
                // of elements actually taken.
                if (size > 1) {
                    this.notifyAll();
                } else {
                    this.notify();
                }
            }

            return ret;
        }
        // Null means the cache was empty. pop(0) on a non-empty cache returns an empty list and
        // leaves curSize unchanged.
        return null;
    }

    /**
     * Detaches and returns the oldest bucket list itself, or null when the cache is empty. If that
     * list was curBucket, curSize is now 0, so later pushes do not append into the returned list.
     */
    public synchronized List<T> popBucket() {
        if (curSize > 0) {
            List<T> bucket = buckets.remove(0);
            curSize -= bucket.size();
            if (curSize < size && workMode.equals(BucketCacheWorkMode.BLOCK_WORKMODE)) {   //缓存队列处理空闲,通知等待线程.
                if (bucket.size() > 1) {
                    this.notifyAll();
                } else {
                    this.notify();
                }
            }
            return bucket;
        }
        return null;
    }

    /**
     * 
     * 
     * @See com.garneza.tsm.util.cache.Cache#push(java.lang.Object)
     */
    @Override
    public synchronized boolean push(T obj) {
        if (curSize < size) {
            // The curSize == 0 check also covers a null curBucket and a stale one left by popAll
            // or popBucket. With bucketSize 100, the 101st push opens the second bucket.
            if (curSize == 0 || curBucket.size() == bucketSize) {
                curBucket = new ArrayList<T>(bucketSize);
                buckets.add(curBucket);
            }
            curBucket.add(obj);
            curSize++;
            return true;
        }

        if (workMode.equals(BucketCacheWorkMode.BLOCK_WORKMODE)) {         //缓存队列已满,等待通知
            // The condition is rechecked after each wake-up because another pusher may have taken
            // the freed slot first. Once space exists, control falls through to the retry at the
            // end.
            while (curSize >= size) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    logger.warn("Thread interrupted!", e);
                    // Restores the interrupt flag and reports the element as not added.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        } else if (workMode.equals(BucketCacheWorkMode.OVERWRITE_WORKMODE)) {      //缓存队列已满,取出最开始缓存队列最前的数据
            // Frees exactly one slot before retrying. After setSize shrinks the cache from curSize
            // 100 to size 80, one push drops the 21 oldest elements through repeated retries, then
            // adds obj, leaving curSize at 80.
            this.pop();
        } else if (workMode.equals(BucketCacheWorkMode.OVERWRITE_BUCKET_WORKMODE)) {      //缓存队列已满,取出最开始的缓存桶
            // Frees up to a whole bucket at once, so the next pushes after this one take the fast
            // path until the space is used up.
            List<T> bucket = this.popBucket();
            if (logger.isInfoEnabled()) {
                logger.info(StringFormater.format("Release space {}!", bucket.size()));
            }
        } else {
            // The remaining mode, DISCARD_WORKMODE, rejects obj and leaves the cache unchanged.
            return false;
        }
        return this.push(obj);
    }

    /**
     * @return the bucketSize
     */
    public int getBucketSize() {
        return bucketSize;
    }

    /**
     * @param bucketSize
     *            the bucketSize to set
     */
    public void setBucketSize(int bucketSize) {
        if (bucketSize < 0 || bucketSize > this.size) {
            throw new IllegalArgumentException("BucketSize is negative or bigger size!");
        }
        this.bucketSize = bucketSize;
    }

    /**
     * @param size
     *            the size to set
     */
    public void setSize(int size) {
        // Elements already stored are kept when size shrinks; only later pushes see the new limit.
        if (size < this.bucketSize) {
            throw new IllegalArgumentException("Cache size is less than bucketSize!");
        }
        this.size = size;
    }

    /**
     * @return the workMode
     */
    public BucketCacheWorkMode getWorkMode() {
        return workMode;
    }

    /**
     * @param workMode
     *            the workMode to set
     */
    public void setWorkMode(BucketCacheWorkMode workMode) {
        this.workMode = workMode;
    }

    @Override
    public synchronized Collection<T> popAll() {
        // Elements are returned oldest first. curBucket still refers to an old bucket, but curSize
        // 0 makes the next push open a new one.
        this.curSize = 0;
        List<T> retList = new LinkedList<T>();
        for (List<T> bucket : buckets) {
            retList.addAll(bucket);
        }
        buckets = new LinkedList<List<T>>();
        if (workMode.equals(BucketCacheWorkMode.BLOCK_WORKMODE)) {
            this.notifyAll();
        }
        return retList;
    }

    public synchronized List<List<T>> popAllBuckets() {
        this.curSize = 0;
        // Hands over the internal bucket list itself, not a copy, and starts a fresh empty one.
        List<List<T>> retBuckets = buckets;
        buckets = new LinkedList<List<T>>();
        if (workMode.equals(BucketCacheWorkMode.BLOCK_WORKMODE)) {
            this.notifyAll();
        }
        return retBuckets;
    }

    @Override
    public synchronized boolean remove(RemoveDecisionMaker<T> removeable, Object obj) {
        int tmpSize = 0;
        if (curSize > 0) {
            // Removes every matching element, not only the first. Emptied buckets are dropped and
            // curBucket becomes the last bucket left, so pop and push never meet an empty bucket.
            for (Iterator<List<T>> bit = buckets.iterator(); bit.hasNext();) {
                List<T> bucket = bit.next();
                for (Iterator<T> it = bucket.iterator(); it.hasNext();) {
                    T t = it.next();
                    // Each stored element is tested together with the caller's obj, and every
                    // match is removed.
                    if (removeable.removeable(t, obj)) {
                        it.remove();
                        curSize--;
                        tmpSize++;
                    }

                }
                if (bucket.isEmpty()) {
                    bit.remove();
                }
            }
            curBucket = buckets.isEmpty() ? null : buckets.get(buckets.size() - 1);

            // Every removal that leaves a free slot wakes blocked pushers.
            if (curSize < this.size
                    && workMode.equals(BucketCacheWorkMode.BLOCK_WORKMODE)) {     //缓存队列处理空闲,通知等待线程.
                if (tmpSize > 1) {
                    this.notifyAll();
                } else {
                    this.notify();
                }
            }
        }

        // True when at least one element matched.
        if (tmpSize > 0)
            return true;
        return false;
    }

}
