/*
 * Defines one String constant per label, grouped into general labels, approval statuses,
 * approval-cycle types, approval roles and annotation labels. Almost every value is its field name
 * or a snake_case form of it, e.g. downloadedBy holds downloaded_by. The status keys repeat the
 * key strings of ApprovalStatus, so a status's name field can stand in for any of them.
 */
package com.dorviza.cloud.core.lib.report.model.localization;

public class TranslationStrings {
    public static final String name = "name";
    public static final String version = "version";
    public static final String site = "site";
    public static final String folder = "folder";
    public static final String id = "id";
    public static final String number_of_annotations = "number_of_annotations";
    public static final String parenthesis_with_filter_parenthesis = "parenthesis_with_filter_parenthesis";
    
    //statuses
    public static final String not_defined = "not_defined";
    /**
     * Each value here equals the name field of the ApprovalStatus constant of the same spelling,
     * e.g. pending and PENDING.name.
     */
    public static final String not_started = "not_started";
    public static final String pending = "pending";
    public static final String approved = "approved";
    public static final String rejected = "rejected";
    public static final String force_approved = "force_approved";
    public static final String force_rejected = "force_rejected";
    public static final String approved_with_condition = "approved_with_condition";
    public static final String force_approved_with_condition  = "force_approved_with_condition";
    public static final String created = "created";
    public static final String downloaded = "downloaded";
    /**
     * A camelCase field whose value is snake_case, unlike most fields here.
     */
    public static final String downloadedBy = "downloaded_by";
    public static final String unknown = "unknown";
    public static final String modified = "modified";
    public static final String size = "size";
    public static final String go_to_details_page = "go_to_details_page";
    
    public static final String project = "project";
    public static final String document = "document";
    public static final String document_description = "document_description";
    public static final String version_id = "version_id";
    public static final String by = "by";
    public static final String approval_state = "approval_state";
    public static final String individual_approvers = "individual_approvers";
    public static final String approval_status = "approval_status";
    public static final String approver = "approver";
    public static final String status = "status";
    public static final String comment = "comment";
    public static final String stage = "stage";
    
    //approval cycles
    public static final String no_approval_cycle = "no_approval_cycle";
    /**
     * Keys for the kinds of approval cycle, with no_approval_cycle covering the case where there
     * is none.
     */
    public static final String one_of_group = "one_of_group";
    public static final String all_of_group = "all_of_group";
    public static final String all_of_role_one_per_group = "all_of_role_one_per_group";
    public static final String one_of_role= "one_of_role";
    public static final String all_of_role = "all_of_role";
   
    //approval roles
    public static final String approval_master = "approval_master";
    /**
     * Keys for the roles a participant can hold in an approval.
     */
    public static final String reviewer = "reviewer";
    public static final String manager = "manager";
    public static final String editor = "editor";
    
    public static final String annotations_on_page = "annotations_on_page";
    public static final String date = "date";
    public static final String user = "user";
    public static final String this_is_a_reply = "this_is_a_reply";
    public static final String no_annotations_possible = "no_annotations_possible";
    /**
     * Singular and plural are separate keys, so a caller picks by count: one annotation uses
     * there_is_one_annotation, three use there_are_x_annotations.
     */
    public static final String there_is_one_annotation = "there_is_one_annotation";
    public static final String there_are_x_annotations = "there_are_x_annotations";
    public static final String annotation = "annotation";
    public static final String completed = "completed";
    public static final String cancelled = "cancelled";
    public static final String accepted = "accepted";
    /**
     * Unlike the other constants, error holds a full English sentence rather than a snake_case
     * key.
     */
    public static final String error = "There was a translation error";
    public static final String page = "page";
    public static final String number = "number";
    public static final String email = "email";
    public static final String state = "state";
    
    /**
     * These id fields are also camelCase names holding snake_case values, e.g. replyId holds
     * reply_id.
     */
    public static final String ownId = "own_id";
    public static final String replyId = "reply_id";
    public static final String annotationId = "annotation_id";
}
