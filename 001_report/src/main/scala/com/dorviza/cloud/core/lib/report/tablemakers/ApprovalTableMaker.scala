/*
 * Builds the PDF approval-status table, with one block of rows for each approval stage. getRows
 * numbers the stages and sorts each stage's approvers by approval type into group, role and
 * individual sections. Row colors come from each approver's status and from whether the stage is
 * previous, current or future. The finished rows, together with buildTable, the cell width and the
 * page height for the chosen orientation, go to GeneralTableSplitter so they fit on pages.
 * drawTableIfCycleStarted adds the table only once some stage has left the not-started states. Row
 * text uses markup (`{color:...}` tags and `*` for bold), so names and other free text pass
 * through escapeMarkdown first.
 */
package com.dorviza.cloud.core.lib.report.tablemakers

import java.awt.Color
import java.util.Date

import com.dorviza.cloud.core.lib.report.fontresolver.{FontPack, PDFBoxUtil}
import com.dorviza.cloud.core.lib.report.model.OrientationType
import com.dorviza.cloud.core.lib.report.model.approval._
import com.dorviza.cloud.core.lib.report.model.approval.status.{ApprovalColors, ApprovalStatus}
import com.dorviza.cloud.core.lib.report.model.localization.LocalizationInfo
import com.dorviza.cloud.core.lib.report.tablemakers.GeneralTableMaker._
import com.dorviza.cloud.core.lib.report.tablemakers.StagePhase.{CurrentStage, FutureStage, PreviousStage}
import com.dorviza.cloud.core.lib.report.tablemakers.TableUtils.setRowSpan
import com.dorviza.cloud.core.lib.report.util.DrawingUtils._
import com.dorviza.cloud.core.lib.report.util.{ApprovalUtil, FooterInfoForPage, TranslationHelper}
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.PDDocument
import org.vandeseer.easytable.settings.{HorizontalAlignment, VerticalAlignment}
import org.vandeseer.easytable.structure.cell.paragraph.{Markup, ParagraphCell}
import org.vandeseer.easytable.structure.cell.paragraph.ParagraphCell.Paragraph
import org.vandeseer.easytable.structure.cell.TextCell
import org.vandeseer.easytable.structure.{Row, Table}

import scala.collection.JavaConverters._

/**
 * When skipOnlyStage is true and there is at most one stage, the stage header row is left out.
 * orientation picks the page rectangle, the cell width and the page height.
 */
class ApprovalTableMaker(val fontPack: FontPack, val approvalData: ApprovalState, val footerInfo: FooterInfoForPage, val skipOnlyStage: Boolean = true, val orientation: OrientationType = OrientationType.portrait) extends GeneralTableMaker {

  override protected def getRows(fontPack: FontPack, doc: PDDocument)(implicit localizationInfo: LocalizationInfo): Seq[Row] = {
    val lang = localizationInfo.language
    // counter gives 1-based stage numbers. It is incremented inside flatMap, so it relies on the
    // stages being visited in list order. For example, the second stage named "Legal" is labelled
    // "<stage> 2: Legal", and a blank name gives just "<stage> 2".
    var counter = 0
    val prefabRows = approvalData.approvers.asScala.flatMap(stage => {
      counter += 1

      val s = stage.name.trim()
      val stageName = if (s == "") {
        s"${TranslationHelper.getString(lang, "stage")} $counter"
      } else {
        s"${TranslationHelper.getString(lang, "stage")} $counter: $s"
      }

      // Holds six collections: plain users, then the one-of-group, all-of-group, one-of-role,
      // all-of-role and role-then-group maps built by makeGroupMaps.
      val (usersSeq, oneOfGroupMap, allOfGroupMap, oneOfRoleMap, allOfRoleMap, allOfRoleOnePerGroupMap) =
        makeGroupMaps(stage.approvers.asScala)

      val stageState = stage.status

      // The stage color decides the phase: GRAY means future, BLUE means current, and any other
      // color means previous. The phase later decides how pending rows are colored.
      val stageTime = stageState.color match {
        case ApprovalColors.GRAY => FutureStage
        case ApprovalColors.BLUE => CurrentStage
        case _ => PreviousStage
      }

      // Keys are wrapped in Option so that a null group id or role becomes None. The single-level
      // builders ignore the key, but the nested role-then-group map depends on its inner None.
      val allOfGroupRows = makeAllOfGroupRows(allOfGroupMap.map(a => Option(a._1) -> a._2), stageTime, "all_of_group")
      val allOfRoleRows = makeAllOfGroupRows(allOfRoleMap.map(a => Option(a._1) -> a._2), stageTime, "all_of_role")
      val oneOfGroupRows = makeOneOfGroupRows(oneOfGroupMap.map(a => Option(a._1) -> a._2), stageTime, "one_of_group")
      val oneOfRoleRows = makeOneOfGroupRows(oneOfRoleMap.map(a => Option(a._1) -> a._2), stageTime, "one_of_role")
      val allOfRoleOnePerGroupRows = makeAllOfRoleOnePerGroupRows(allOfRoleOnePerGroupMap.map(a => Option(a._1) -> a._2.map(b => Option(b._1) -> b._2)), stageTime)

      // The "individual approvers" header is added only when the stage has plain users and at
      // least one group or role section as well. A stage with only users shows them without a
      // header.
      val addUserHeader = !(allOfGroupRows.isEmpty && oneOfGroupRows.isEmpty && allOfRoleRows.isEmpty && oneOfRoleRows.isEmpty && allOfRoleOnePerGroupRows.isEmpty) && !usersSeq.isEmpty

      val userRows = makeUsersRows(usersSeq, addUserHeader, stageTime)

      // This order fixes the layout inside a stage: all-of-group, one-of-group, all-of-role,
      // one-of-role, role-per-group, and then individual users.
      val approvalRows = allOfGroupRows ++ oneOfGroupRows ++ allOfRoleRows ++ oneOfRoleRows ++ allOfRoleOnePerGroupRows ++ userRows

      // approvers here is the list of stages, not the people in one stage.
      if (approvalData.approvers.size() <= 1 && skipOnlyStage) {
        approvalRows
      } else {
        // The stage header is bold white text on the stage's own status color.
        val stageRow = makeSpecialRow(escapeMarkdown(stageName), stageState.color, Color.WHITE, isBold = true)
        stageRow +: approvalRows
      }
    })
    // Split the rows if needed so they all fit on pages
    val splitter = new GeneralTableSplitter(addRowsToTable, buildTable, prefabRows, getCellWidth(), getPageHeight())
    // The splitter uses addRowsToTable and buildTable to measure and rebuild tables, so each
    // resulting row block stays within getPageHeight.
    splitter.splitRowsSoTheyAllFitOnPages()
  }

  /**
   * Produces one block per group. The map key is not used, and blocks follow the map's iteration
   * order.
   */
  protected def makeOneOfGroupRows(groupMap: Map[Option[String], Seq[Approver]], stageTime: StagePhase, groupType: String)(implicit localizationInfo: LocalizationInfo): Seq[Row] = {
    groupMap.flatMap {
      case (_, approvers) =>
        makeOneOneOfGroup(approvers, groupType, stageTime)
    }.toSeq
  }

  /**
   * A one-of group gets a header row colored by the combined one-of state. Once that state is past
   * PENDING and NOT_STARTED, it also shows the rows of the first approver who has acted.
   */
  protected def makeOneOneOfGroup(approvers: Seq[Approver], groupType: String, stageTime: StagePhase)(implicit localizationInfo: LocalizationInfo): Seq[Row] = {
    val states = approvers.map(a => a.status)
    val state = ApprovalUtil.calculateFinalStateOneOfGroup(states)

    // Role-per-group sections are labelled as one-of-role. The original groupType is still passed
    // to getGroupName, so the label keeps the group name.
    val groupTypeToPrint = if (groupType == "all_of_role_one_per_group") {
      "one_of_role"
    } else {
      groupType
    }

    val groupName = TranslationHelper.getString(localizationInfo.language, groupTypeToPrint) + ":" + getGroupName(approvers, groupType, localizationInfo)

    val backgroundColor = calculateBackgroundColor(state, stageTime)

    val groupRow = makeSpecialRow(groupName, backgroundColor)

    groupRow +: {
      // make individual rows
      if (state != ApprovalStatus.PENDING && state != ApprovalStatus.NOT_STARTED) {
        val relevantApprovers = approvers.filter(a => a.status != ApprovalStatus.PENDING && a.status != ApprovalStatus.NOT_STARTED)
        makeUserRows(relevantApprovers.head)
      } else {
        Seq()
      }
    }
  }

  protected def makeAllOfGroupRows(groupMap: Map[Option[String], Seq[Approver]], stageTime: StagePhase, groupType: String)(implicit localizationInfo: LocalizationInfo): Seq[Row] = {
    groupMap.flatMap {
      case (_, approvers) =>
        makeOneAllOfGroup(approvers, groupType, stageTime)
    }.toSeq
  }

  /**
   * An all-of group gets a header colored by the combined all-of state, followed by the rows of
   * every member.
   */
  protected def makeOneAllOfGroup(approvers: Seq[Approver], groupType: String, stageTime: StagePhase)(implicit localizationInfo: LocalizationInfo): Seq[Row] = {
    // inspect the group, set the title
    val states = approvers.map(a => a.status)
    val state = ApprovalUtil.calculateFinalStateAllOfGroup(states)

    val groupName = TranslationHelper.getString(localizationInfo.language, groupType) + ":" + getGroupName(approvers, groupType, localizationInfo)

    val backgroundColor = calculateBackgroundColor(state, stageTime)

    val groupRow = makeSpecialRow(groupName, backgroundColor)

    // make individual rows
    groupRow +: approvers.flatMap(makeUserRows)
  }

  /**
   * The first approver's groupName or role stands for the whole group. The text is wrapped in
   * bold, dark-colored markup and starts with a space, so it follows the ":" added by the caller.
   */
  protected def getGroupName(approvers: Seq[Approver], groupType: String, localizationInfo: LocalizationInfo): Any = {
    if (groupType == "all_of_group" || groupType == "one_of_group") {
      val groupName = Option(approvers(0).groupName).map(escapeMarkdown).getOrElse("")
      s" *{color:#33383E}$groupName{color:#33383E}*"
    } else if (groupType == "all_of_role" || groupType == "one_of_role") {
      val roleName = getRoleName(Option(approvers(0).role))
      // If the translation lookup throws, the raw role key is title-cased instead. For example,
      // role "Quality Lead" becomes key "quality_lead", and toTitleCase splits only on spaces, so
      // the fallback is "Quality_lead".
      val translatedRole = try {
        TranslationHelper.getString(localizationInfo.language, roleName)
      } catch {
        case _: Throwable => toTitleCase(roleName)
      }

      s" *{color:#33383E}${escapeMarkdown(translatedRole)}{color:#33383E}*"
    } else if (groupType == "all_of_role_one_per_group") {
      val roleName = getRoleName(Option(approvers(0).role))
      val translatedRole = try {
        TranslationHelper.getString(localizationInfo.language, roleName)
      } catch {
        case _: Throwable => toTitleCase(roleName)
      }

      // When the group name is null, the translated "individual_approvers" text is shown in the
      // parentheses instead.
      val groupName = Option(approvers(0).groupName).getOrElse(TranslationHelper.getString(localizationInfo.language, "individual_approvers"))
      s" *{color:#33383E}${escapeMarkdown(translatedRole)}{color:#33383E}* (*{color:#33383E}${escapeMarkdown(groupName)}{color:#33383E}*)"
    }
  }

  protected def getRoleName(opt: Option[String]): String = {
    // A null role becomes "not_defined". Otherwise the role is lowercased and spaces become
    // underscores, so "Project Manager" becomes "project_manager", which is then used as a
    // translation key.
    opt.getOrElse("not_defined").toLowerCase.replace(" ", "_")
  }

  protected def toTitleCase(lowerCaseStr: String): String = {
    lowerCaseStr.split(' ').map(_.capitalize).mkString(" ")
  }

  /**
   * The outer key is the role and the inner key is the group id. Approvers without a group (None)
   * are drawn as an all-of-role block. Each real group is drawn as a one-of block labelled with
   * both the role and the group.
   */
  protected def makeAllOfRoleOnePerGroupRows(groupMap: Map[Option[String], Map[Option[String], Seq[Approver]]], stageTime: StagePhase)(implicit localizationInfo: LocalizationInfo): Seq[Row] = {
    var rows: Seq[Row] = Seq()
    groupMap.values.foreach(groups => {
      groups.keys.foreach {
        case None => rows ++= makeOneAllOfGroup(groups(None), "all_of_role", stageTime)
        case Some(groupName) => rows ++= makeOneOneOfGroup(groups(Some(groupName)), "all_of_role_one_per_group", stageTime)
      }
    })
    rows
  }

  /**
    * Returns the background color of a row, given the state of the row and the time of the row compared to the current stage.
    */
  protected def calculateBackgroundColor(state: ApprovalStatus, stageTime: StagePhase): Color = {
    // Undecided rows (PENDING or NOT_STARTED) keep their own lighter color only in the current
    // stage and turn light gray in previous and future stages. Decided rows always use their
    // status's lighter color.
    if (state == ApprovalStatus.PENDING || state == ApprovalStatus.NOT_STARTED) {
      stageTime match {
        case CurrentStage => state.lighterColor
        case _ => ApprovalColors.GRAY_LIGHTER
      }
    } else {
      state.lighterColor
    }
  }

  protected def makeUserRows(approver: Approver)(implicit localizationInfo: LocalizationInfo) = {
    val commentCells = approver.comments.asScala.flatMap(c => getCommentsCells(c, fontPack))
    // The status and name cells span as many rows as there are comment cells. The first comment
    // shares their row, and each further comment gets its own row that fills only the comment
    // column.
    val row1 = Row.builder()
      .add(setRowSpan(getStatusCell(approver.status, Option(approver.approvedVersion)), commentCells.size))
      .add(setRowSpan(getNameCell(approver.name, Option(approver.time).map(_.longValue()), localizationInfo), commentCells.size))
      .add(commentCells(0))
      .build()
    row1 +: commentCells.drop(1).map(c => Row.builder().add(c).build())
  }

  protected def makeUsersRows(approvers: Seq[Approver], addHeader: Boolean, stageTime: StagePhase)(implicit localizationInfo: LocalizationInfo): Seq[Row] = {
    val rows = approvers.flatMap(makeUserRows)
    if (addHeader) {
      val text = TranslationHelper.getString(localizationInfo.language, "individual_approvers")

      // The header color treats the individual users like an all-of group, combining their states
      // with calculateFinalStateAllOfGroup.
      val generalState = ApprovalUtil.calculateFinalStateAllOfGroup(approvers.map(a => a.status))
      val backgroundColor = calculateBackgroundColor(generalState, stageTime)

      val headerRow = makeSpecialRow(text, backgroundColor)
      headerRow +: rows
    } else {
      rows
    }
  }

  protected def makeGroupMaps(approvers: Seq[Approver]) = {
    // Approvers are split by approval type, and any type that is absent yields an empty
    // collection. Group types are then keyed by groupId and role types by role. The role-per-group
    // type is keyed by role first and then by groupId.
    val approversPerApprovalType = approvers.groupBy(a => a.approvalType)
    val users = approversPerApprovalType.getOrElse(ApprovalType.user, Seq())
    val oneOfGroups = approversPerApprovalType.getOrElse(ApprovalType.one_of_group, Seq()).groupBy(a => a.groupId)
    val allOfGroups = approversPerApprovalType.getOrElse(ApprovalType.all_of_group, Seq()).groupBy(a => a.groupId)

    val oneOfRole = approversPerApprovalType.getOrElse(ApprovalType.one_of_role, Seq()).groupBy(a => a.role)
    val allOfRole = approversPerApprovalType.getOrElse(ApprovalType.all_of_role, Seq()).groupBy(a => a.role)
    val allOfRoleOnePerGroup = approversPerApprovalType.getOrElse(ApprovalType.all_of_role_one_per_group, Seq()).groupBy(a => a.role).map(a => a._1 -> a._2.groupBy(_.groupId))

    (users, oneOfGroups, allOfGroups, oneOfRole, allOfRole, allOfRoleOnePerGroup)
  }

  private def isCycleStarted(): Boolean = {
    // The cycle counts as started when any stage has a status other than NOT_DEFINED or
    // NOT_STARTED. With no stages it counts as not started.
    val nonStartedStages = Seq(ApprovalStatus.NOT_DEFINED, ApprovalStatus.NOT_STARTED)
    approvalData.approvers.asScala.exists(stage => !nonStartedStages.contains(stage.status))
  }

  def drawTableIfCycleStarted(doc: PDDocument, fontPack: FontPack)(implicit localizationInfo: LocalizationInfo): Unit = {
    if (isCycleStarted()) addTable(doc, fontPack, footerInfo)(localizationInfo)
  }

  override protected def getTitle(implicit localizationInfo: LocalizationInfo): Option[String] = {
    Some(TranslationHelper.getString(localizationInfo.language, "approval_status"))
  }

  /**
   * Shows the name and, when a time is present, a gray formatted date on the next line. The text
   * is split into runs by which regular font can render them, and each run becomes a Markup with
   * that base font.
   */
  protected def getNameCell(name: String, time: Option[Long], localizationInfo: LocalizationInfo): ParagraphCell = {
    val timeText = time match {
      case None => ""
      case Some(t) => s"\n{color:#aaaaaa}${escapeMarkdown(TranslationHelper.getDateString(new Date(t), localizationInfo))}{color:#aaaaaa}"
    }
    val coloredName = s"{color:#33383E}${escapeMarkdown(name)}{color:#33383E}"
    val finalText = s"$coloredName$timeText"

    val paragraphBuilder = Paragraph.builder()
    for ((text, fontIndex) <- PDFBoxUtil.textToFontAndAmountList(finalText, fontPack.regularFonts)) {
      val baseFont = PDFBoxUtil.getBaseFontFromFontPack(fontPack, fontIndex)
      paragraphBuilder.append(Markup.builder.markup(text).baseFont(baseFont).fontSize(TABLE_FONT_SIZE).build())
    }

    ParagraphCell.builder
      .lineSpacing(normalLineSpacing)
      .paragraph(paragraphBuilder.build())
      .padding(otherPadding).paddingTop(otherPadding / 2)
      .fontSize(TABLE_FONT_SIZE)
      .verticalAlignment(VerticalAlignment.TOP)
      .horizontalAlignment(HorizontalAlignment.LEFT)
      .borderWidth(normalLineWidth)
      .build()
  }

  /**
   * The status enum name serves as the translation key. An approved version is appended in
   * parentheses, so version 3 adds " (3)".
   */
  protected def getStatusCell(status: ApprovalStatus, approvedVersion: Option[Integer])(implicit localizationInfo: LocalizationInfo): TextCell = {
    val translatedStatus = TranslationHelper.getString(localizationInfo.language, status.name)
    val (realStatus, statusFont) = PDFBoxUtil.getStringAndFontForText(translatedStatus, fontPack.regularFonts)
    val versionText = approvedVersion.map(" (" + _.toString + ")").getOrElse("")
    val text = realStatus + versionText
    TextCell.builder()
      .text(text)
      .padding(otherPadding).borderWidth(normalLineWidth)
      .font(statusFont)
      .fontSize(TABLE_FONT_SIZE)
      .verticalAlignment(VerticalAlignment.TOP)
      .horizontalAlignment(HorizontalAlignment.LEFT)
      .textColor(TEXT_COLOR)
      .build()
  }

  override protected def getPageRectangle(): PDRectangle = orientation match {
      case OrientationType.landscape => landscapeRectangle
      case OrientationType.portrait => portraitRectangle
    }

  override protected def getCellWidth(): Float = orientation match {
      case OrientationType.landscape => cellWidthLandscape
      case OrientationType.portrait => cellWidthPortrait
    }

  protected def getPageHeight(): Double = orientation match {
      // The footer's text height is subtracted from the page height so the split rows leave room
      // for the footer.
      case OrientationType.landscape => pageHeightLandscape-footerInfo.textHeight
      case OrientationType.portrait => pageHeightPortrait-footerInfo.textHeight
    }

  override protected def buildTable(margin: Float, cellWidth: Float)(implicit localizationInfo: LocalizationInfo): Table.TableBuilder = {
    val lang = localizationInfo.language
    // The three columns take 25, 28 and 47 multiples of cellWidth for status, approver and
    // comment. Each table starts with a header row of translated column titles.
    Table.builder
      .borderWidth(normalLineWidth)
      .addColumnsOfWidth(cellWidth * 25, cellWidth * 28, cellWidth * 47)
      .padding(5)
      .borderColor(TABLE_BORDER_COLOR)
      .addRow(makeHeaderRow(Seq((s"${TranslationHelper.getString(lang, "status")} (${TranslationHelper.getString(lang, "version")})", 1), (TranslationHelper.getString(lang, "approver"), 1), (TranslationHelper.getString(lang, "comment"), 1)), fontPack))
  }

  protected def makeSpecialRow(text: String, color: Color = TABLE_SPECIAL_ROW_BACKGROUND_COLOR, textColor: Color = Color.BLACK, isBold: Boolean = false): Row = {
    // The bold fonts are used only to clean the text and choose the cell font. The markup runs
    // below are still split using the regular fonts.
    val (safeText, font) = if(isBold){
      PDFBoxUtil.getStringAndFontForText(text, fontPack.boldFonts)
    } else {
      PDFBoxUtil.getStringAndFontForText(text, fontPack.regularFonts)
    }

    val coloredText = {
      val hex = colorToHex(textColor)
      s"{color:$hex}$safeText{color:$hex}"
    }

    // Bold is expressed by wrapping the colored markup in `*`.
    val finalText = if (isBold) { "*"+coloredText+"*"} else {coloredText}

    val paragraphBuilder = Paragraph.builder()
    for ((text, fontIndex) <- PDFBoxUtil.textToFontAndAmountList(finalText, fontPack.regularFonts)) {
      val baseFont = PDFBoxUtil.getBaseFontFromFontPack(fontPack, fontIndex)
      paragraphBuilder.append(Markup.builder.markup(text)
        .baseFont(baseFont)
        .fontSize(TABLE_FONT_SIZE).build())
    }

    val paragraphCell = ParagraphCell.builder
      .paragraph(paragraphBuilder.build())
      .font(font).padding(10).paddingTop(7).paddingBottom(12).paddingLeft(5)
      .horizontalAlignment(HorizontalAlignment.LEFT)
      .verticalAlignment(VerticalAlignment.TOP)
      .colSpan(3).backgroundColor(color)
      .textColor(textColor)
      .build()
    Row.builder.add(paragraphCell).build()
  }

}
