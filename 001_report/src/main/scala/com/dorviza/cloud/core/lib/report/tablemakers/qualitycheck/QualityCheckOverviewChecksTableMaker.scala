/*
 * Builds a one-column PDF table that lists a rulebook's inspection results under a translated
 * "checks" heading. getRows puts the heading row first, then one colored row per result, each
 * followed by a blank spacer row. buildTable sets up the single column, and getTitle returns no
 * title.
 */
package com.dorviza.cloud.core.lib.report.tablemakers.qualitycheck

import java.awt.Color

import com.dorviza.cloud.core.lib.report.fontresolver.FontPack
import com.dorviza.cloud.core.lib.report.model.localization.{Language, LocalizationInfo}
import com.dorviza.cloud.core.lib.report.model.qualitycheck.{InspectionResult, Rulebook}
import com.dorviza.cloud.core.lib.report.tablemakers.{GeneralTableMaker, TableUtils}
import com.dorviza.cloud.core.lib.report.util.DrawingUtils._
import com.dorviza.cloud.core.lib.report.util.TranslationHelper
import org.apache.pdfbox.pdmodel.PDDocument
import org.vandeseer.easytable.structure.cell.TextCell
import org.vandeseer.easytable.structure.cell.paragraph.ParagraphCell
import org.vandeseer.easytable.structure.{Row, Table}

class QualityCheckOverviewChecksTableMaker(ruleBook: Rulebook) extends GeneralTableMaker {

  override protected def getRows(fontPack: FontPack, doc: PDDocument)(implicit localizationInfo: LocalizationInfo): Seq[Row] = {
    implicit val language: Language = localizationInfo.language
    // One blank row value is reused as the spacer after every result row.
    val emptyRow = Row.builder.add(TextCell.builder().text("").build()).build()

    // The text color comes from getFontColorForBackgroundColor, so it follows each result's
    // background color.
    def colorCell(text: String, backgroundColor: Color): ParagraphCell = {
      TableUtils.getParagraphCellBuilder(text, getFontColorForBackgroundColor(backgroundColor), fontPack, TABLE_FONT_SIZE)
        .backgroundColor(backgroundColor)
        .paddingLeft(10)
        .paddingBottom(10)
        .build()
    }

    def titleRow(title: String): Row = {
      val titleCell = TableUtils.getParagraphCellBuilder(title, STANDARD_PRIMARY_COLOR, fontPack, 18)
        .paddingBottom(20)
        .build()

      Row.builder()
        .add(titleCell)
        .build()
    }

    def row(index: Int, data: InspectionResult): Row = {
      // The index is the zero-based position from zipWithIndex, so the first result passes 0.
      val text = data.getTitleText(index, language, TranslationHelper.javaTranslator)
      Row.builder()
        .add(colorCell(text, data.getBackgroundColor))
        .build()
    }

    Seq(
      titleRow(QualityCheckOverviewChecksTableMaker.ChecksTranslator.get("checks"))
    ) ++
      ruleBook.getResults.zipWithIndex.flatMap {
        case (data, index) => Seq(
          row(index, data),
          emptyRow)
      }
  }

  override protected def buildTable(margin: Float, cellWidth: Float)(implicit localizationInfo: LocalizationInfo): Table.TableBuilder = {
    // There is one column, cellWidth * 100 wide, so a cellWidth of 5 gives 500.
    Table.builder
      .addColumnsOfWidth(Seq(cellWidth * 100): _*)
  }

  override protected def getTitle(implicit localizationInfo: LocalizationInfo): Option[String] = None
}

object QualityCheckOverviewChecksTableMaker {

  /**
   * Translator whose subPath is "overview.checks"; the heading text is looked up with the key
   * "checks".
   */
  object ChecksTranslator extends QualityCheckReportTranslator {
    override val subPath: String = "overview.checks"
  }

}
