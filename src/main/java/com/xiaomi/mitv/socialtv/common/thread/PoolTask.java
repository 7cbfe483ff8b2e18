package com.xiaomi.mitv.socialtv.common.thread;

import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * A task run by {@link ThreadPoolManager}; its id (unique, subclasses may prefix it) names it for
 * cancelling, its name is for the log.
 */
public abstract class PoolTask implements Callable<String> {

    protected String id;
    private final String name;

    public PoolTask(String name) {
        this.name = name;
        this.id = UUID.randomUUID().toString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
