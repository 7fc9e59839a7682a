/*
 * Defines spray-json lenses for reading fields from search hits, content, user and approval JSON,
 * plus a URL host regex, two string constants and a helper that fits a viewport rectangle into a
 * maximum size. Lenses built with .? are optional and yield an Option instead of failing when the
 * field is missing.
 */
package com.dorviza.cloud.core.lib.report

import spray.json.DefaultJsonProtocol
import spray.json.lenses.JsonLenses._

import scala.util.matching.Regex

object ReportManagerUtils extends DefaultJsonProtocol {

  val hitsLens = 'hits / 'hits
  val contentStreamLens = '_source / "ec_i@repo-contentstream-version"
  val userLanguageLens = "userLanguage".?
  val nameLens = 'name
  val siteTitleLensES = 'hits / 'hits / element(0) / '_source / "ec_s@title".?
  val creationDateLens = 'creationDate
  val modificationDateLens = 'modificationDate
  val pathLens = 'path
  val idLens = 'id
  val contentLengthLens = 'contentLength
  /**
   * Finds the element of the content array whose id is "content" and reads its version.
   */
  val versionLens = 'content / find("id".is[String](_ == "content")) / 'version
  val thumbnail500x500StatusLens = 'content / find("id".is[String](_ == "thumbnail-500x500")) / 'status / 'status
  val thumbnail200x200StatusLens = 'content / find("id".is[String](_ == "thumbnail-200x200")) / 'status / 'status
  val statusStatusLens = 'status / 'status
  val contentVersionsContentLens = 'contentVersions / "content".?

  val statusLens = 'status
  val stagesLens = 'stages
  val firstNameLens = "firstName".?
  val lastNameLens = "lastName".?
  val emailLens = "email".?

  val emailFromSessionProfileLens = "userInfo".? / 'user / 'profile / emailLens

  val groupNameLens = "groupName".?
  val groupIdLens = "groupId".?
  val roleLens = "roleId".?
  val approvalTypeLens = 'approvalType
  val approvalTimeLens = "approvalTime".?
  val codeLens = 'code

  val digitalFilmLens = 'properties / find("id".is[String](_ == "romd_nio")) / 'value / "digitalfilm".?

  val extractHostRegex: Regex = "https?:\\/\\/(.*?)\\..*".r

  val APPROVE = "approve"
  val W2P = "w2p"

  /**
    * Scales the viewport (x1, y1, x2, y2) so that its longer side equals maxSize,
    * keeping the aspect ratio.
    *
    * @return width and height
    */
  def getImageDimensions(viewport: scala.collection.immutable.Seq[Double], maxSize: Int): java.util.List[Integer] = {
    // Indices follow (x1, y1, x2, y2); abs makes the result independent of corner order.
    val viewPortWidth = Math.abs(viewport(2) - viewport(0))
    val heightWidthRatio = Math.abs(viewport(3) - viewport(1)) / viewPortWidth
    // if the width is less than the height, the ratio will be > 1
    if (heightWidthRatio > 1) {
      // For viewport (0, 0, 100, 200) and maxSize 500, the ratio is 2, giving [250, 500].
      java.util.Arrays.asList((maxSize / heightWidthRatio).toInt, maxSize)
    } else {
      // For (0, 0, 200, 100), the ratio is 0.5, giving [500, 250]; toInt truncates fractions.
      java.util.Arrays.asList(maxSize, (maxSize * heightWidthRatio).toInt)
    }
  }
}
