package com.dorviza.cloud.core.lib.report.tablemakers

import com.dorviza.cloud.core.lib.report.fontresolver.FontPack
import com.dorviza.cloud.core.lib.report.tablemakers.model.Padding
import org.vandeseer.easytable.structure.cell.paragraph.ParagraphCell

import java.awt.Color

/**
 * Utility object for building Overview pages and tables
 */
object OverviewPageTableUtils {

  /**
   * Sealed so the matches in cellFontSize and overviewCellPadding are checked for exhaustiveness;
   * a new mode has to be added to both.
   */
  sealed trait TableMode

  object TableMode {

    case object SingleColumn extends TableMode
    case object DoubleColumn extends TableMode
  }

  private val singleColumnFontSize = 14
  private val doubleColumnFontSize = 10

  private def cellFontSize(mode: TableMode) = mode match {
    case TableMode.SingleColumn => singleColumnFontSize
    case TableMode.DoubleColumn => doubleColumnFontSize
  }

  /**
   * Only the second Padding argument varies with the mode, 10 for single column and 3 for double;
   * the other three stay fixed at 3, 0 and 3.
   */
  private def overviewCellPadding(mode: TableMode): Padding = Padding(3, mode match {
    case TableMode.SingleColumn => 10
    case TableMode.DoubleColumn => 3
  }, 0, 3)

  /**
   * Create a paragraph cell for given text with given fontPack and with the fontSize and padding for overview pages
   * the given table mode (single or double) decides the sizing differences
   *
   * @param givenText Text to be showed in this cell
   * @param fontPack  base font to use
   * @param colSpan   Amount of columns this cell must span
   * @param color     text color
   * @param mode      table mode deciding font size and padding
   * @return Paragraph cell built with given parameters
   */
  def getOverviewParagraphCell(givenText: String,
                               fontPack: FontPack,
                               colSpan: Int,
                               color: Color,
                               mode: TableMode): ParagraphCell = {
    val padding = overviewCellPadding(mode)
    // The font size comes from the mode, not from fontPack, so every overview cell in one table
    // shares the same size.
    TableUtils.getParagraphCellBuilder(givenText, color, fontPack, cellFontSize(mode))
      .colSpan(colSpan)
      .paddingLeft(padding.left)
      .paddingTop(padding.top)
      .paddingRight(padding.right)
      .paddingBottom(padding.bottom)
      .build()
  }

}
