/*
 * Checks how InspectionResult.getResolvedReviewStatus resolves a status: with no user reviews it
 * follows the message type (pass accepted, fail rejected), and otherwise it follows the reviews.
 */
package com.dorviza.cloud.core.lib.report.model.qualitycheck

import com.dorviza.cloud.core.lib.report.model.qualitycheck.ReviewStatus._
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InspectionResultTest {

  /**
   * Builds a result with one user review per given status; every other field is fixed.
   */
  private def resolved(messageType: MessageType, reviews: ReviewStatus*): ReviewStatus =
    new InspectionResult(new Message(messageType, "s", "", ""),
      reviews.map(new UserReview(new UserInfo("A", "B", "B, A", "", "u", "a"), null, null, _, "")).toArray,
      CheckType.WORD_CHECK, "check", null, "").getResolvedReviewStatus

  @Test
  def reviewStatusFollowsTheMessageWithoutReviewsAndTheReviewsOtherwise(): Unit = {
    assertEquals(ACCEPTED, resolved(MessageType.PASS))
    assertEquals(REJECTED, resolved(MessageType.FAIL))
    // One rejection outweighs an acceptance and a pending review.
    assertEquals(REJECTED, resolved(MessageType.PASS, ACCEPTED, REJECTED, PENDING))
    assertEquals(PENDING, resolved(MessageType.FAIL, PENDING, PENDING))
    // REVIEWED does not hold back an ACCEPTED review.
    assertEquals(ACCEPTED, resolved(MessageType.FAIL, REVIEWED, ACCEPTED))
  }
}
