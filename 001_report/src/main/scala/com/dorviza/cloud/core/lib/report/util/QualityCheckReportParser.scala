/*
 * Turns a JSON export of quality-check inspection reports into a QualityCheckReport model. parse
 * expects a non-empty top-level array. It reads the creation date and document version from the
 * first element only, then builds one Rulebook per element from that element's inspection results.
 * Each result's check type is resolved once and passed down to decide which attribute class every
 * finding becomes; results with unknown types are logged and dropped. Bounding boxes are mapped
 * through the page's media and trim boxes from the supplied AlignInfo, and rich-text HTML is
 * reduced via HTML2Markup. Malformed input ends in spray-json DeserializationExceptions, and
 * required keys read with fields(...) throw NoSuchElementException when absent.
 */
package com.dorviza.cloud.core.lib.report.util

import java.time.Instant
import java.util.{Base64, Date, Optional}

import com.dorviza.cloud.core.lib.report.model.aligninfo.AlignInfo
import com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes._
import com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.barcode.{BarcodeCheckAttribute, BarcodeType}
import com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.font.FontCheckAttribute
import com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.image.ImageCheckAttribute
import com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.table.TableAttribute
import com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.wordcheck.WordCheckAttribute
import com.dorviza.cloud.core.lib.report.model.qualitycheck.{CheckType, InspectionObject, InspectionResult, Message, MessageType, QualityCheckReport, ReviewStatus, Rulebook, UserInfo, UserReview}
import org.slf4j.LoggerFactory
import spray.json.{JsArray, JsNumber, JsObject, JsString, JsValue, _}

import scala.util.matching.Regex

/**
 * Holds no mutable state; every method works only on its arguments and the constants below.
 */
object QualityCheckReportParser {

    private val eskoLog = LoggerFactory.getLogger(getClass)

    private val DATA_IMAGE_PREFIX = "data:image/"
    private val BASE64_MARKER = ";base64,"
    /**
     * Captures, lazily and as group 1, the inner text of the first finding-header/text div pair,
     * accepting single or double quotes around the class names.
     */
    private val RownameFindingPattern : Regex = """<div class=['"]finding-header['"]><div class=['"]text['"]>(.*?)</div></div>""".r

    /** Parses JSON-report from String.
      *
      * @param jsonString JSON-report from as [[String]].
      * @return [[QualityCheckReport]]
      */
    def parse(jsonString: String, alignInfo : AlignInfo): QualityCheckReport = {
        // Input JSON: Array of inspection reports
        // --> Extract common fields from first element.
        val allInspectionReports = jsonString.parseJson match {
            // Each element must be an object with data.inspectionReport as an object; asJsObject
            // or a missing key throws rather than skipping that element.
            case JsArray(allReports) if allReports.nonEmpty => for (jv <- allReports) yield jv.asJsObject.fields("data").asJsObject.fields("inspectionReport").asJsObject
            case JsArray(_) => deserializationError("Expected non-empty array of inspection reports at JSON top level")
            case _ => deserializationError("Expected top-level JSON array of inspection reports")
        }
        // reportInfo of later elements is never read, so their dates and versions are ignored.
        val reportInfo = allInspectionReports.head.fields("reportInfo").asJsObject
        val creationDate =  parseDateField(reportInfo, "creationDate")
        val documentVersion = parseDocumentVersion(reportInfo)

        val allRuleBooks : Seq[Rulebook] = for (inspectionReport <- allInspectionReports) yield {
            val inspectionInfo = inspectionReport.fields("inspectionInfo").asJsObject
            val rulebookName = parseRulebookName(inspectionInfo)
            val qualityModule = stringField(inspectionInfo, "qualityModule")
            val inspectionResults : Array[InspectionResult]= inspectionReport.fields("inspectionResults") match {
                // flatMap drops the None returned for unknown check types, so a rulebook can end
                // up with fewer results than the JSON holds.
                case JsArray(x) => x.flatMap(parseInspectionResult(_, alignInfo)).toArray
                case _ => deserializationError("Expected array of inspectionResults.")
            }
            new Rulebook(rulebookName, qualityModule, inspectionResults)
        }
        new QualityCheckReport(creationDate, documentVersion, allRuleBooks.toArray)
    }

    /**
     * Instant.parse accepts only ISO-8601 instants carrying a zone designator; anything else
     * throws and is rewrapped by parseDateField.
     */
    private def parseIsoDate(dateStr: String) = Date.from(Instant.parse(dateStr))

    private def parseDateField(reportInfo: JsObject, fieldName: String): Date =
        // A missing field, a null or a non-string value all fail the same way; there is no default
        // date.
        reportInfo.fields.get(fieldName) match {
            case Some(JsString(dateStr)) =>
                try {
                    parseIsoDate(dateStr)
                } catch {
                    case e: Exception =>
                        deserializationError(s"Invalid date format $dateStr in field $fieldName.", e, List(fieldName))
                }
            case _ => deserializationError(s"Expected date string in field $fieldName.", fieldNames = List(fieldName))
        }

    private def parseDocumentVersion(reportInfo: JsObject): Int =
        // some documents do not carry a custom version. they have to default to 1.
        reportInfo.fields.get("assetVersion") match {
            // A string such as "3" yields 3, while non-numeric text like "v3" fails with the
            // NumberFormatException attached.
            case Some(JsString(v)) =>
                try {
                    v.toInt
                } catch {
                    case x: NumberFormatException => deserializationError(s"Expected valid number as assetVersion, got $v.", x)
                }
            // intValue drops any fractional part of the JSON number, so 2.9 becomes 2.
            case Some(JsNumber(v)) => v.intValue()
            // Covers both a missing key and any other JSON type, such as a boolean, which also
            // default to 1.
            case _ => 1
        }

    /**
     * The rulebook name is resourceSettings.id; both levels are mandatory and each has its own
     * error naming the absent field.
     */
    private def parseRulebookName(inspectionInfo: JsObject): String =
        inspectionInfo.fields.get("resourceSettings") match {
            case Some(resourceSettings: JsObject) => resourceSettings.fields.get("id") match {
                case Some(JsString(value)) => value
                case _ => deserializationError("Missing expected string field 'id' in object 'inspectionInfo'.", fieldNames = List("id"))
            }
            case _ => deserializationError("Missing expected object field 'resourceSettings' in object 'inspectionInfo'.", fieldNames = List("resourceSettings"))
        }

    private def parseInspectionResult(json: JsValue, alignInfo : AlignInfo): Option[InspectionResult] = {
        val jsObject = json.asJsObject
        val message = parseMessage(jsObject.fields("message"))
        val checkDescription = jsObject.fields("checkDescription").asJsObject
        val checkTypeStr = stringField(checkDescription, "checkType")
        val checkName = stringField(checkDescription, "checkName")
        // Unrecognised strings resolve to CheckType.UNKNOWN, which the branch below filters out,
        // so parseCheckAttribute never receives UNKNOWN.
        val checkType = CheckType.resolveCheckType(checkTypeStr)

        if(CheckType.UNKNOWN.equals(checkType)) {
            eskoLog.warn(s"Unknown check type '$checkTypeStr' in check '$checkName'. Will skip this check.")
            None
        }
        else {
            val description = extractDescription(checkDescription)

            // A missing or non-array inspectionObjects gives a result with no objects instead of
            // an error.
            val inspectionObjects = checkDescription.fields.get("inspectionObjects") match {
                case Some(JsArray(x)) => (for (io <- x) yield parseInspectionObject(io, checkType, alignInfo)).toArray
                case _ => Array.empty[InspectionObject]
            }

            // Reviews can sit both on the result and on each inspection object; each level is
            // parsed independently.
            val userReviews = parseUserReviews(jsObject)

            Some(new InspectionResult(message, userReviews, checkType, checkName, inspectionObjects, description))
        }
    }

    private def parseMessage(json: JsValue): Message = {

        val jsObject = json.asJsObject
        val messageTypeStr = stringField(jsObject, "messageType")
        val status = stringField(jsObject, "status")
        // Only the second component of the first converted entry is kept for title and
        // description; further entries are discarded, and an empty conversion gives "".
        val title = HTML2Markup.convert(stringField(jsObject, "title", optional = true)).headOption.map( _._2).getOrElse("")
        val description = HTML2Markup.convert(stringField(jsObject, "description", optional = true)).headOption.map( _._2).getOrElse("")
        val messageType = MessageType.fromDisplayName(messageTypeStr)

        new Message(messageType, status, title, description)
    }

    private def parseInspectionObject(json: JsValue, checkType: CheckType, alignInfo : AlignInfo): InspectionObject = {

        val jsObject = json.asJsObject
        // A missing page defaults to 0; a present but non-numeric page is still an error.
        val pageNumber = numberField(jsObject, "page", Optional.of(0))
        val message = parseMessage(jsObject.fields("message"))
        val attributes = jsObject.fields.get("attributes") match {
            case Some(JsArray(x)) =>
                (for (a <- x) yield parseCheckAttribute(a, checkType, alignInfo, pageNumber)).toArray
            case _ => Array.empty[CheckAttribute]
        }
        val userReviews = parseUserReviews(jsObject)
        new InspectionObject(pageNumber, message, attributes, userReviews)
    }

    private def parseCheckAttribute(json: JsValue, checkType: CheckType, alignInfo : AlignInfo, pageNumber: Int): CheckAttribute = {

        val jsObject = json.asJsObject
        val title = stringField(jsObject, "title", optional = true)
        val description = stringField(jsObject, "description", optional = true)
        // Unlike the message title, every converted entry is kept here, joined with newlines.
        val annotationsText = HTML2Markup.convert(stringField(jsObject, "annotationsText", optional = true)).map( _._2).mkString("\n")
        val boundingBox = parseBoundingBox(jsObject, alignInfo, pageNumber)
        // errorText is derived from the raw annotationsText or extraData, independently of the
        // converted annotationsText above.
        val errorText = extractErrorText(jsObject)

        checkType match {
            case CheckType.WORD_CHECK | CheckType.SPELL_CHECK | CheckType.IF_THEN_CHECK =>
                val identifiedText = extractExtraDataText(jsObject, "Identified Text", "Identified text")
                new WordCheckAttribute(identifiedText, title, description, annotationsText, boundingBox, errorText)
            case CheckType.FONT_CHECK =>
                val identifiedFontName = extractFontName(jsObject)
                new FontCheckAttribute(identifiedFontName, title, description, annotationsText, boundingBox, errorText)
            case CheckType.BARCODE_CHECK =>
                val identifiedBarcodeType = extractBarcodeType(jsObject)
                val identifiedValue = extractExtraDataText(jsObject, "Identified Barcode")
                new BarcodeCheckAttribute(identifiedBarcodeType, identifiedValue, title, description, annotationsText, boundingBox, errorText)
            case CheckType.IMAGE_CHECK | CheckType.LOGO_CHECK =>
                val identifiedImage = extractImage(jsObject)
                new ImageCheckAttribute(identifiedImage, title, description, annotationsText, boundingBox, errorText)
            case CheckType.TABLE_CHECK =>
                // Try to extract additional details: In case the row is missing, the row name is often annotated at some other place.
                val identifiedRow = extractExtraDataText(jsObject, "Identified row")
                // Applies only when the converted text is exactly "Row not found"; with a row name
                // "Total" found in extraData it becomes "Row not found: Total", and with no name
                // it stays unchanged.
                val fixedAnnotationsText = if(!"Row not found".equals(annotationsText)) annotationsText else {
                    val rowNameSuffix = extractMissingRowName(jsObject).fold("")(name => s": $name")
                    annotationsText + rowNameSuffix
                }
                // The error text is swapped for the fixed text only when it equalled the unfixed
                // annotations, keeping both fields consistent.
                val fixedErrorText : Optional[String] = if(errorText.isPresent && errorText.get.equals(annotationsText)) Optional.of(fixedAnnotationsText) else errorText
                new TableAttribute(identifiedRow, title, description, fixedAnnotationsText, boundingBox, fixedErrorText)
            // Never reached from parseInspectionResult, which skips UNKNOWN first; it only
            // completes the match.
            case CheckType.UNKNOWN =>
                deserializationError("Cannot parse check attribute for unknown check type.")
        }
    }

    private def parseBoundingBox(obj: JsObject, alignInfo : AlignInfo, page: Int): Optional[BoundingBox] = {
        obj.fields.get("boundingBoxes") match {
            // A JSON array of any other length, or a null, falls through to the final case and
            // fails instead of yielding an empty box.
            case Some(arr: JsArray) if arr.elements.length == 4 =>
                // The four numbers are page fractions: indices 0 and 1 are x values, indices 2 and
                // 3 are y values measured from the top.
                val rect = arr.elements.map {
                    case JsNumber(n) => n.doubleValue()
                    case _ => deserializationError("Expected bounding box array with 4 numbers.")
                }

                val mediabox = alignInfo.getMediabox(page)
                val trimbox = alignInfo.getTrimbox(page)

                // Both boxes are checked for null and size before any get(i) below, so a missing
                // page in AlignInfo fails with a message instead of a null dereference.
                if(trimbox == null || trimbox.size() != 4) {
                    deserializationError("Expected trim box array with 4 numbers.")
                }

                if(mediabox == null || mediabox.size() != 4) {
                    deserializationError("Expected media box array with 4 numbers.")
                }

                // page size based on media box
                val width = mediabox.get(2) - mediabox.get(0)
                val height = mediabox.get(3) - mediabox.get(1)

                // start point as delta between media box and trim box
                val startX = mediabox.get(0) - trimbox.get(0)
                val startY = mediabox.get(1) - trimbox.get(1)

                // Continuing the example, rect [0.1,0.5,0.25,0.75] gives 50 and 290 for x and 180
                // and 580 for y, since y is flipped as height minus fraction times height; each
                // value then passes through DrawingUtils.pointsToMm.
                Optional.of(new BoundingBox(
                    DrawingUtils.pointsToMm(startX + rect(0) * width),
                    DrawingUtils.pointsToMm(startY + height - rect(3) * height),
                    DrawingUtils.pointsToMm(startX + rect(1) * width),
                    DrawingUtils.pointsToMm(startY + height - rect(2) * height)))
            // Some check types don't have bounding boxes.
            case None => Optional.empty[BoundingBox]
            case x => deserializationError(s"Expected bounding box array with 4 numbers. Got $x.")
        }
    }

    private def extractErrorText(obj: JsObject): Optional[String] = {
        // Keys match case-insensitively; without such an entry, a non-empty annotationsText serves
        // as the error.
        val maybeErrorFromExtraData = extractExtraDataByKey(obj, "Errors", "Error") match {
            case Some(v) => Optional.of(v)
            case _ =>
                // Some checks don't have any extra data. They show the error as annotations.
                val annotationsText = stringField(obj, "annotationsText", optional = true)
                if(annotationsText.nonEmpty) Optional.of(annotationsText) else Optional.empty[String]
        }

        // Each converted entry is trimmed and blank ones dropped before joining; an input that
        // converts to nothing still yields a present Optional holding "".
        maybeErrorFromExtraData.map( HTML2Markup.convert(_).map(_._2.trim()).filter(_.nonEmpty).mkString("\n").trim)
    }

    /**
     * Returns the richText of the first entry whose key matches, or its image string when richText
     * is absent. Because collectFirst stops at the first key match, a later matching entry is
     * never consulted even when the first has no usable data.
     */
    private def extractExtraDataByKey(obj: JsObject, keys: String*): Option[String] = {
        obj.fields.get("extraData") match {
            case Some(JsArray(data)) => data.collectFirst {
                // Every extraData entry that is an object must carry a string or null key; a
                // missing key fails via stringField before any match is tried.
                case e: JsObject if keys.exists(stringField(e, "key").equalsIgnoreCase) =>
                    e.fields.get("data") match {
                        case Some(ed: JsObject) =>
                            ed.fields.get("richText") match {
                                case Some(JsString(s)) => Some(s)
                                case _ => ed.fields.get("image") match {
                                    case Some(JsString(i)) => Some(i)
                                    case _ => None
                                }
                            }
                        case _ => None
                    }
            }.flatten
            case _ => None
        }
    }

    private def extractMissingRowName(obj: JsObject): Option[String] =
        extractExtraDataByKey(obj, "") match {
            case Some(richText) =>
                // If the text of the first matching entry lacks the finding-header markup, the
                // result is None and the row name suffix stays empty.
                RownameFindingPattern.findFirstMatchIn(richText) match {
                    case Some(matches) => Some(matches.group(1).trim)
                    case None => None
                }
            case None => None
        }

    private def extractExtraDataText(obj: JsObject, keys: String*): Optional[String] = {
        extractExtraDataByKey(obj, keys: _*) match {
            // All converted entries are kept and joined with newlines; None maps to an empty
            // Optional, not an empty string.
            case Some(text) => Optional.of(HTML2Markup.convert(text).map( _._2).mkString("\n"))
            case None =>  Optional.empty[String]
        }
    }

    private def extractDescription(checkDescription: JsObject) = {
        checkDescription.fields.get("extraData") match {
            // An empty or missing extraData array gives "" directly.
            case Some(JsArray(data)) if data.nonEmpty =>
                data.flatMap {
                    case extraData: JsObject => extraData.fields.get("data") match {
                        // Each data object must contain richText as a string or null, since
                        // stringField is called without optional here; entries that are not
                        // objects are skipped.
                        case Some(dataObj: JsObject) => HTML2Markup.convert(stringField(dataObj, "richText")).map(_._2)
                        case _ => Nil
                    }
                    case _ => Nil
                }.mkString("\n")
            case _ => ""
        }
    }

    private def extractFontName(obj: JsObject): String = {
        // title is mandatory here, so a font attribute without one fails; an empty title falls
        // back to the Font Details extraData text, which is returned without HTML conversion.
        val title = stringField(obj, "title", optional = false)
        if(title.nonEmpty) title else
            extractExtraDataByKey(obj, "Font Details").getOrElse("")
    }

    private def extractBarcodeType(obj: JsObject): Optional[BarcodeType] = {
        extractExtraDataByKey(obj, "Identified Barcode") match{
            case Some(richText) =>
                // Takes the text after the first finding-header tag up to the next '<', trims it
                // and lets BarcodeType.fromString decide whether it names a known type.
                val m = "finding-header[^>]*>([^<]+)<".r.findFirstMatchIn(richText)
                m match {
                    case Some(value) => BarcodeType.fromString(value.group(1).trim)
                    case None => Optional.empty[BarcodeType]
                }
            case _ => Optional.empty[BarcodeType]
        }
    }

    private def extractImage(obj: JsObject): Optional[Array[Byte]] = {

        // format: "data:image/png;base64,iVBORw0KGgoAAAANSUhE..."
        extractExtraDataByKey(obj, "Identified image") match {
            // Only a "data:image/" string in the "Identified image" entry is decoded here; a value
            // without that prefix falls through to the scan below rather than failing.
            case Some(imageData) if imageData.startsWith(DATA_IMAGE_PREFIX) =>
                val base64Idx = imageData.indexOf(BASE64_MARKER)

                if (base64Idx >= 0) {
                    // Everything after ";base64," is decoded; the MIME subtype between the prefix
                    // and the marker is not checked.
                    val base64 = imageData.substring(base64Idx + BASE64_MARKER.length)
                    try
                        Optional.of(Base64.getDecoder.decode(base64))
                    catch {
                        case _: Exception =>
                            // Both a malformed base64 payload and a missing marker stop the whole
                            // parse instead of returning an empty image.
                            deserializationError("Invalid base64 image data in extraData for identified image.")
                    }
                } else {
                    deserializationError("No base64 marker found in extraData for identified image.")
                }
            case _ =>
                // Unfortunately, some checks have the image in an array of unknown size. Try to find an entry with an image.
                obj.fields.get("extraData") match {
                    // The view is lazy, so entries are read only up to the first image found,
                    // and entries without an image are passed over.
                    case Some(JsArray(data)) => data.view.map {
                        case e: JsObject => e.fields.get("data") match {
                            case Some(ed: JsObject) => ed.fields.get("image") match {
                                // The scan inspects only each entry's image field, whatever its
                                // key, and a matched image with a bad payload or no marker throws
                                // rather than being skipped.
                                case Some(JsString(i)) if i.startsWith(DATA_IMAGE_PREFIX) =>
                                    val base64Idx = i.indexOf(BASE64_MARKER)
                                    if (base64Idx >= 0) {
                                        try
                                            Base64.getDecoder.decode(i.substring(base64Idx + BASE64_MARKER.length))
                                        catch {
                                            case _: Exception => deserializationError("Invalid base64 image data.")
                                        }
                                    } else {
                                        deserializationError("No base64 marker found.")
                                    }
                                // null marks an entry without a usable image, so find(_ != null)
                                // can return the first decoded byte array.
                                case _ => null
                            }
                            case _ => null
                        }
                        case _ => null
                    }.find(_ != null) match {
                        case Some(bytes) => Optional.of(bytes)
                        case _ => Optional.empty[Array[Byte]]
                    }
                    case _ => Optional.empty[Array[Byte]]
                }
        }
    }

    private def parseUserReviews(obj: JsObject): Array[UserReview] =
        obj.fields.get("reviews") match {
            // A missing or non-object reviews field means no reviews, but a reviews object without
            // a userReviews array is an error.
            case Some(reviewsObj : JsObject) =>
                reviewsObj.fields.get("userReviews") match {
                    // parseUserReview returns Some for every element it does not reject by
                    // throwing, so this keeps one review per array element.
                    case Some(JsArray(x)) => x.flatMap(parseUserReview).toArray
                    case _ => deserializationError("Expected array of user reviews in 'reviews.userReviews'.")
                }
            case _ => Array.empty
        }

    private def parseUserReview(json: JsValue): Option[UserReview] = {

        val jsObject = json.asJsObject

        // User details may sit in a nested user object or directly on the review object itself.
        val userInfoJson = jsObject.fields.get("user") match {
            case Some(user: JsObject) => user
            case _ => jsObject
        }
        val userInfo = parseUserInfo(userInfoJson)

        // Both timestamps are mandatory ISO instants; a review missing either one fails the whole
        // parse.
        val createdDate =  parseDateField(jsObject, "createdDate")
        val modifiedDate = parseDateField(jsObject, "modifiedDate")

        val reviewStatus = jsObject.fields.get("reviewStatus") match {
            case Some(JsString(status)) =>
                try {
                    // Matching is case-insensitive, so "approved" resolves like "APPROVED"; an
                    // unknown name makes valueOf throw, which is reported with the received value.
                    ReviewStatus.valueOf(status.toUpperCase)
                } catch {
                    case _: Exception => deserializationError(s"Expected review status. Got $status.")
                }
            // Covers a missing reviewStatus and any non-string value alike.
            case _ => ReviewStatus.PENDING
        }
        // The comment must be present as a string or null; a missing comment fails the parse.
        val comment = stringField(jsObject, "comment")

        Some(new UserReview(userInfo, createdDate, modifiedDate, reviewStatus, comment))
    }

    private def parseUserInfo(obj: JsObject): UserInfo = {
        val firstName = stringField(obj, "firstName")
        val surName = stringField(obj, "surName")
        val displayName = obj.fields.get("displayName") match {
            case Some(JsString(s)) => s
            // Built as surname, comma, first name, so surName "B" and firstName "A" give "B, A";
            // with both empty, trim leaves ",".
            case _ => s"$surName, $firstName".trim
        }
        val email = stringField(obj, "email")
        val userId =  stringField(obj, "userId")
        val username = stringField(obj, "username")
        new UserInfo(firstName, surName, displayName, email, userId, username)
    }

    /**
     * A present null yields "" whatever optional says; a missing field is accepted only when
     * optional is set, and any other JSON type fails.
     */
    private def stringField(obj: JsObject, field: String, optional : Boolean = false) = obj.fields.get(field) match {
        case Some(JsString(s)) => s
        case None if optional => ""
        case Some(JsNull) => ""
        case x => deserializationError("Expected String for field '" + field + "'. got: " + x)
    }

    /**
     * The default applies only when the key is absent; a JSON null or a string still fails, and
     * toInt drops any fraction.
     */
    private def numberField(obj: JsObject, field: String, default: Optional[Int]) = obj.fields.get(field) match {
        case Some(JsNumber(s)) => s.toInt
        case None if default.isPresent => default.get()
        case x => deserializationError("Missing expected number field " + field + " in " + obj, fieldNames = List(field))
    }

}
