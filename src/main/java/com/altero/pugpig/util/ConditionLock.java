/*
 * Joins a ReentrantLock with its one Condition so threads can lock, wait for a change, and wake
 * each other through the same object.
 */
package com.altero.pugpig.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock with one condition (NSCondition). Hold the lock around await and signalAll.
 */
public class ConditionLock extends ReentrantLock {
    private final Condition condition = newCondition();

    public ConditionLock() {
    }

    public void await() {
        // Interrupts do not end this wait, and the calling thread must hold the lock, or the
        // condition throws IllegalMonitorStateException.
        condition.awaitUninterruptibly();
    }

    public void signal() {
        condition.signal();
    }

    public void signalAll() {
        condition.signalAll();
    }
}
