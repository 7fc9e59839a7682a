/*
 * One approver entry inside an ApprovalStage, holding group, approval type, name, role, status,
 * time and comments.
 */
package com.dorviza.cloud.core.lib.report.model.approval;

import com.dorviza.cloud.core.lib.report.model.approval.status.ApprovalStatus;

import java.util.List;

public class Approver {
    public String                     groupId;
    public String                     groupName;
    public ApprovalType               approvalType;
    public String                     name;
    public String                     role;
    public ApprovalStatus             status;
    /**
     * time is a boxed Long and may be null.
     */
    public Long                       time;
    public List<String>               comments;
    /**
     * approvedVersion is not a constructor parameter, so it stays null until a caller assigns it
     * directly.
     */
    public Integer                    approvedVersion;

    public Approver(String groupId, String groupName, ApprovalType approvalType, String name, String role, ApprovalStatus status, Long time, List<String> comments) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.approvalType = approvalType;
        this.name = name;
        this.role = role;
        this.status = status;
        this.time = time;
        this.comments = comments;
    }
}
