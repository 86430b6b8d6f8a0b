/*
 * Picks the channel subclass for a cluster type. Any value not matched, null included, gives an
 * EqualizerBackupMessageChannel.
 */
package com.garneza.tsm.comm.jms.core.channel;

import com.garneza.tsm.comm.jms.core.MessageChannel;
import com.garneza.tsm.comm.jms.metadata.ClusterType;

public class ChannelFactory {

	public static MessageChannel createChannel(ClusterType clusterType) {
		if (clusterType == ClusterType.MULTI_DESTINATION_MODE) {
			return new MultiDestinationMessageChannel();
		}
		if (clusterType == ClusterType.MASTER_SLAVE_BACKUP) {
			return new MasterSlaveBackupMessageChannel();
		}
		if (clusterType == ClusterType.ROUND_ROBIN_BALANCE) {
			return new RoundRobinBalanceMessageChannel();
		}
		return new EqualizerBackupMessageChannel();
	}
}
