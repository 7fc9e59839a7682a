package com.dorviza.cloud.core.lib.report.tablemakers

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.vandeseer.easytable.structure.cell.TextCell
import org.vandeseer.easytable.structure.{Row, Table}

import scala.collection.JavaConverters._
import scala.collection.mutable

class GeneralTableSplitterTest {

  /** A cell of about 17 points a line, named by its first line. */
  private def cell(name: String, lines: Int, colSpan: Int = 1, rowSpan: Int = 1) =
    TextCell.builder().text((name +: Seq.fill(lines - 1)("x")).mkString("\n")).colSpan(colSpan).rowSpan(rowSpan).build()

  private def row(cells: TextCell*): Row = { val builder = Row.builder(); cells.foreach(builder.add); builder.build() }

  private def table = Table.builder().addColumnsOfWidth(50, 50, 50, 50)

  /** Splits the rows of a four-column table over pages of the given height, and checks that they still make a table. */
  private def split(pageHeight: Double, rows: Row*): Seq[Row] = {
    val result = new GeneralTableSplitter((rs, builder) => rs.foreach(builder.addRow), (_, _) => table, rows.toList, 1f, pageHeight)
      .splitRowsSoTheyAllFitOnPages()
    val builder = table
    result.foreach(builder.addRow)
    builder.build()
    result
  }

  /** The column each named cell starts in. */
  private def columns(rows: Seq[Row]): Map[String, Int] = {
    val taken = mutable.Set[(Int, Int)]()
    rows.zipWithIndex.flatMap { case (r, index) => r.getCells.asScala.map { c =>
      val column = Iterator.from(0).find(k => !taken((index, k))).get
      for (down <- 0 until c.getRowSpan; across <- 0 until c.getColSpan) taken += ((index + down, column + across))
      c.asInstanceOf[TextCell].getText.takeWhile(_ != '\n') -> column
    }}.toMap
  }

  @Test
  def rowsMovedToTheNextPageKeepTheirColumns(): Unit = {
    // A spans columns 0-1 and B column 2 of the moved row D.
    def spanned(topLines: Int) = Seq(row(cell("top", topLines, colSpan = 4)),
      row(cell("A", 1, colSpan = 2, rowSpan = 2), cell("B", 1, rowSpan = 2), cell("C", 2)), row(cell("D", 2)))
    // Only D moves on, with one placeholder for A and one for B.
    assertEquals(3, columns(split(100, spanned(2): _*))("D"))
    // A's row follows D, and A and B take their placeholders back.
    val both = split(100, spanned(4): _*)
    assertEquals(Map("top" -> 0, "A" -> 0, "B" -> 2, "C" -> 3, "D" -> 3), columns(both))
    assertEquals(Seq(2, 2, 1), both(1).getCells.asScala.map(_.getRowSpan))
    // X covers columns 0-1 of a moved row whose column 2 is R's, from the row above.
    val beside = split(100, row(cell("top", 2, colSpan = 4)),
      row(cell("P", 1, colSpan = 2), cell("R", 1, rowSpan = 2), cell("S", 2)), row(cell("X", 2, colSpan = 2), cell("Y", 2)))
    assertEquals(3, columns(beside)("Y"))
  }

  @Test
  def aRowTallerThanThePageStaysAloneOnItsPage(): Unit = {
    val rows = split(100, row(cell("short", 1, colSpan = 4)), row(cell("tall", 7, colSpan = 4)))
    assertEquals(Map("short" -> 0, "tall" -> 0), columns(rows))
    assertEquals(2, rows.size)
  }
}
