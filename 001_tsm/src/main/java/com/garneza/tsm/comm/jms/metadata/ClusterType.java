/*
 * Lists the four cluster modes a cluster's type attribute may name.
 */
package com.garneza.tsm.comm.jms.metadata;

public enum ClusterType {

	MULTI_DESTINATION_MODE,
	MASTER_SLAVE_BACKUP,
	SEQUENCE_EQUALIZER_BACKUP,
	ROUND_ROBIN_BALANCE;
}
