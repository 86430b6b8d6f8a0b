/*
 * Declares a single yes-or-no check on whether startup may proceed.
 */
package com.garneza.tsm.node.support;

public interface StartupDecision {
    boolean canStartup();
}
