/*
 * Single-method contract for objects whose state can be reset.
 */
package com.garneza.tsm.node;

public interface StatusResetable {

    void reset();
}
