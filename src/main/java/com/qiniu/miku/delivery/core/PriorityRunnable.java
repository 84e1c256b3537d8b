/*
 * Wraps a Runnable with a priority so that, in a priority queue, higher priorities run first and
 * equal priorities run in creation order.
 */
package com.qiniu.miku.delivery.core;

import java.util.concurrent.atomic.AtomicInteger;

public final class PriorityRunnable implements Runnable, Comparable<PriorityRunnable> {

    /**
     * Shared by all instances; the creation order breaks ties between equal priorities.
     */
    private static final AtomicInteger sequencer = new AtomicInteger(1);

    private final Runnable task;
    private final int priority;
    private final int sequence;

    public PriorityRunnable(Runnable task, int priority) {
        this.task = task;
        this.priority = priority;
        this.sequence = sequencer.getAndIncrement();
    }

    @Override
    public void run() {
        task.run();
    }

    @Override
    public int compareTo(PriorityRunnable runnable) {
        // A negative result means this task comes first: priority 5 sorts before 1, and two
        // priority-3 tasks keep their creation order.
        return priority == runnable.priority ?
                Integer.compare(sequence, runnable.sequence) : priority > runnable.priority ? -1 : 1;
    }
}
