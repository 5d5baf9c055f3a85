package com.ca.endevor.jobs;

import org.eclipse.core.runtime.jobs.Job;

/** Schedules the plug-in's jobs, in the background or waiting for the end */
public final class EndevorPluginJobManager {
    private static final EndevorPluginJobManager INSTANCE = new EndevorPluginJobManager();

    public static EndevorPluginJobManager getInstance() {
        return INSTANCE;
    }

    public Job schedule(Job job) {
        job.schedule();
        return job;
    }

    /** Schedules the job and waits until it is done */
    public Job scheduleBlocking(Job job) {
        job.schedule();
        try {
            job.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return job;
    }
}
