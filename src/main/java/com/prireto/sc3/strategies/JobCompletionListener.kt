package com.prireto.sc3.strategies

import com.soltavia.csg4.api.CsgJobFailureReason
import com.soltavia.csg4.api.vault.CsgJob

/**
 * Told when a send job succeeds, or fails, to retry or give up on it.
 */
interface JobCompletionListener {
    fun handleJobSuccess(job: CsgJob)
    fun handleJobFailure(job: CsgJob, failure: CsgJobFailureReason)
}
