/*
 * Single-method contract for an event that handles itself asynchronously.
 */
package com.brirario.tabbycat;

public interface AsyncEvent {
    void handleAsync();
}
