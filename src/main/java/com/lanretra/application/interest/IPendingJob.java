/*
 * Single-method contract: implementers run whatever jobs they currently hold pending.
 */
package com.lanretra.application.interest;

public interface IPendingJob {
    void runPendingJobs();
}
