/*
 * A named approval stage with its own status and its list of approvers; ApprovalState keeps these
 * stages in its approvers list.
 */
package com.dorviza.cloud.core.lib.report.model.approval;

import com.dorviza.cloud.core.lib.report.model.approval.status.ApprovalStatus;

import java.util.List;

public class ApprovalStage {
    public String                     name;
    public ApprovalStatus             status;
    public List<Approver>             approvers;

    public ApprovalStage(String name, ApprovalStatus status, List<Approver> approvers) {
        this.name = name;
        this.status = status;
        this.approvers = approvers;
    }
}
