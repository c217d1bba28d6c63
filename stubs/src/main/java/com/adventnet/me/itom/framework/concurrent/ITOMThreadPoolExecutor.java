/* Stand-in for the host's ITOMThreadPoolExecutor: a fixed-size pool of named daemon threads. */
package com.adventnet.me.itom.framework.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Tasks beyond a full queue are rejected with RejectedExecutionException. */
public class ITOMThreadPoolExecutor extends ThreadPoolExecutor {

    public ITOMThreadPoolExecutor(String name, int threads, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(threads, threads, keepAliveTime, unit, workQueue, namedThreads(name), new ThreadPoolExecutor.AbortPolicy());
    }

    private static ThreadFactory namedThreads(String name) {
        AtomicInteger count = new AtomicInteger();
        return task -> {
            Thread t = new Thread(task, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
