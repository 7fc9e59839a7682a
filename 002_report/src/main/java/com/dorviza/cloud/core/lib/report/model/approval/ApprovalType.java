package com.dorviza.cloud.core.lib.report.model.approval;

/**
 * Stored in Approver.approvalType next to groupId, groupName and role, and nothing here checks
 * that they agree.
 */
public enum ApprovalType {
    one_of_group,
    all_of_group,
    one_of_role,
    all_of_role,
    all_of_role_one_per_group,
    user
}
