package com.dorviza.cloud.core.lib.report.util

import com.dorviza.cloud.core.lib.report.model.approval.status.ApprovalStatus
import com.dorviza.cloud.core.lib.report.model.approval.status.ApprovalStatus._

object ApprovalUtil {

  /**
    * Calculate the status of a step in further approval steps in which only 1 user has to approve
    * The first status found in order of precedence (forced, rejected, approved, pending, ...) wins
    */
  def calculateFinalStateOneOfGroup(statuses: Seq[ApprovalStatus]): ApprovalStatus = statuses match {
    // Case order is the precedence: forced beats manual, and rejection beats approval. An empty
    // sequence ends up as NOT_DEFINED.
    case _ if statuses.contains(FORCE_REJECTED) => FORCE_REJECTED
    case _ if statuses.contains(FORCE_APPROVED) => FORCE_APPROVED
    case _ if statuses.contains(REJECTED) => REJECTED
    case _ if statuses.contains(APPROVED_WITH_CONDITION) => APPROVED_WITH_CONDITION
    case _ if statuses.contains(APPROVED) => APPROVED
    case _ if statuses.contains(PENDING) => PENDING
    case _ if statuses.contains(NOT_STARTED) => NOT_STARTED
    case _ if statuses.contains(NOT_DEFINED) => NOT_DEFINED
    case _ => NOT_DEFINED
  }

  /**
    * Calculate the status of a step in further approval steps in which all users have to approve
    * This means that the final state will try to use the worst case scenario
    * Except if some people are still pending
    */
  def calculateFinalStateAllOfGroup(statuses: Seq[ApprovalStatus]): ApprovalStatus = statuses match {
    // Pending is checked first, so one outstanding user keeps the whole group pending, even over a
    // rejection or a forced status.
    case _ if statuses.contains(PENDING) => PENDING
    case _ => calculateFinalStateOneOfGroup(statuses)
  }

}
