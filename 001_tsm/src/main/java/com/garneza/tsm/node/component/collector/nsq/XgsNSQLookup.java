/*
 * An NSQ lookup that ignores the topic and answers with a single fixed address set by
 * addLookupAddress.
 */
package com.garneza.tsm.node.component.collector.nsq;

import com.github.brainlag.nsq.ServerAddress;
import com.github.brainlag.nsq.lookup.NSQLookup;

import java.util.HashSet;
import java.util.Set;

/**
 * 固定返回单个配置地址的NSQ查找实现
 */
public class XgsNSQLookup implements NSQLookup {

    private String addr;
    private int port;

    @Override
    public Set<ServerAddress> lookup(String topic) {
        Set<ServerAddress> sets = new HashSet<>();
        ServerAddress addr = new ServerAddress(this.addr, port);
        sets.add(addr);
        return sets;
    }

    @Override
    public void addLookupAddress(String addr, int port) {
        // Each call replaces the stored address, so only the last host and port are returned.
        this.addr = addr;
        this.port = port;
    }

}
