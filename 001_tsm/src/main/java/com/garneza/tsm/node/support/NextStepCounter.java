/*
 * Accumulates CPU time per next-step component. The constructor registers one NamespaceStatusMap,
 * named by StatusDefinition.NEXT_STEP_COUNTER, in the given ComponentStatusMap. That map holds one
 * child map per component id, each with a Counter under CPU_TIME. addCpuTime reaches the counter
 * through getNextStepStatusMap, which creates the child map and its zero counter on first use.
 * Both methods lock the instance, so creating a map and adding to it do not interleave.
 */
package com.garneza.tsm.node.support;

import com.garneza.tsm.node.ComponentStatusMap;
import com.garneza.tsm.node.Counter;
import com.garneza.tsm.node.NamespaceStatusMap;
import com.garneza.tsm.resource.StatusDefinition;

import org.apache.commons.lang.Validate;

public class NextStepCounter {

    // 下一级的统计信息中心。不同的key值，表示不同的下一级节点。
    private NamespaceStatusMap nextStepStatusMap;

    public NextStepCounter(ComponentStatusMap componentStatusMap) {
        Validate.notNull(componentStatusMap);
        this.nextStepStatusMap = new NamespaceStatusMap(StatusDefinition.NEXT_STEP_COUNTER);
        componentStatusMap.put(this.nextStepStatusMap.getNamespace(), this.nextStepStatusMap);
    }

    public synchronized void addCpuTime(String componentId, long duration) {
        NamespaceStatusMap statusMap = this.getNextStepStatusMap(componentId);
        Counter counter = (Counter)statusMap.get(StatusDefinition.CPU_TIME);
        counter.add(duration);
    }

    public synchronized NamespaceStatusMap getNextStepStatusMap(String componentId) {
        NamespaceStatusMap statusMap = (NamespaceStatusMap)this.nextStepStatusMap.get(componentId);
        if (statusMap == null) {
            statusMap = new NamespaceStatusMap(componentId);
            getCounter(statusMap, StatusDefinition.CPU_TIME);
            this.nextStepStatusMap.put(componentId, statusMap);
        }
        return statusMap;
    }

    /**
     * Returns the named counter, first storing a new one that starts at 0 if the map has none.
     */
    protected static Counter getCounter(NamespaceStatusMap statusMap, String counterName) {
        Counter counter = (Counter)statusMap.get(counterName);
        if (counter == null) {
            counter = new Counter(0L);
            statusMap.put(counterName, counter);
        }
        return counter;
    }
}
