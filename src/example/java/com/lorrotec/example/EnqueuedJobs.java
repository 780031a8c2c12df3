package com.lorrotec.example;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Robolectric's JobScheduler keeps the job but drops its work items; this one keeps them too, so
 * that Host can hand the work to the job's service as Android would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class EnqueuedJobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    static final List<Object[]> pending = new ArrayList<Object[]>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (pending) {
            pending.add(new Object[]{job, work});
        }
        return super.enqueue(job, work);
    }
}
