/*
 * Selects what ListBucketCache.push does when the cache is full: reject the new element, wait for
 * space, drop the oldest element, or drop the oldest bucket.
 */
package com.garneza.tsm.util.cache;

public enum BucketCacheWorkMode {                                               //工作模式
	DISCARD_WORKMODE,                                                       //抛弃新数据                                                                                                                  
	BLOCK_WORKMODE,                                                         //阻塞新数据                                           
	OVERWRITE_WORKMODE,                                                     //覆盖最先进入的数据
	OVERWRITE_BUCKET_WORKMODE;                                              //覆盖最先进入的桶的数据
}
