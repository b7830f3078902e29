package com.bradetec.mf.framework.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TaskSchedulerTest
{
    @Test
    void aTaskLeavingItsThreadInterruptedDoesNotEndThePool() throws Exception
    {
        TaskScheduler ts = new TaskScheduler(null);
        ts.setMaxThreads(1);
        ts.start();
        ArrayBlockingQueue<String> ran = new ArrayBlockingQueue<>(2);
        ts.scheduleTask(() -> { ran.add("first"); Thread.currentThread().interrupt(); }, true);
        assertEquals("first", ran.poll(10, TimeUnit.SECONDS));
        Thread.sleep(200);   // the pool thread is back waiting for work
        ts.scheduleTask(() -> ran.add("second"), true);
        assertEquals("second", ran.poll(10, TimeUnit.SECONDS));
        ts.close();
    }
}
