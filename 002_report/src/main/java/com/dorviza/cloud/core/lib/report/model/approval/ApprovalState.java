/*
 * Records the overall approval result for content: a status, the content version it applies to,
 * its stages and an approval time.
 */
package com.dorviza.cloud.core.lib.report.model.approval;

import com.dorviza.cloud.core.lib.report.model.approval.status.ApprovalStatus;

import java.util.List;

public class ApprovalState {
    public ApprovalStatus             status;
    public int                        contentVersion;
    /**
     * Holds ApprovalStage objects, not Approver objects; each stage carries its own approvers.
     */
    public List<ApprovalStage>        approvers;
    /**
     * Boxed Long, so it can be null when no time is given.
     */
    public Long                       approvalTime;

    public ApprovalState(

        ApprovalStatus status,
        int contentVersion,
        List<ApprovalStage> approvers,
        Long approvalTime
    ) {
        this.status = status;
        this.contentVersion = contentVersion;
        this.approvers = approvers;
        this.approvalTime = approvalTime;
    }
}
