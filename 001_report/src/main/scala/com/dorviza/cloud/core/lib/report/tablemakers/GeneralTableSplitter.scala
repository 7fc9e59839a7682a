/*
 * Splits a table's rows into page-sized groups by pushing the last row of an overfull page onto
 * the next page, rebuilding rows so that row spans and borders stay consistent across each break.
 * The companion object builds an id matrix in which every grid slot holds the index of the row
 * where its covering cell starts, and it can map a matrix position back to that cell. The class
 * builds this matrix once from inputRows and uses it as the fixed reference for every move, while
 * the pages are held as a Seq of row groups that is replaced at each step. Height is measured by
 * building a trial table through the two supplied functions, and the result is the flattened,
 * adapted rows.
 */
package com.dorviza.cloud.core.lib.report.tablemakers

import com.dorviza.cloud.core.lib.report.model.exceptions.StatusCodeException
import org.slf4j.LoggerFactory
import org.vandeseer.easytable.structure.cell.paragraph.ParagraphCell
import org.vandeseer.easytable.structure.cell.{AbstractCell, ImageCell, TextCell}
import org.vandeseer.easytable.structure.{Row, Table}

import scala.collection.JavaConverters._
import scala.collection.mutable

object GeneralTableSplitter{

  /**
   * When true, createIdMatrix and splitRowsSoTheyAllFitOnPages print the row and cell structure to
   * standard output at each step.
   */
  val debug = false

  /**
   * Each cell takes the first free column of its row and fills rowSpan × colSpan slots with its
   * starting row index. Example: row 0 = [A rowSpan 2, B] and row 1 = [C] give [[0,0],[0,1]],
   * because A already holds column 0 of row 1 and C lands in column 1. Rowspans must not reach
   * past the last row, or the array indexing throws.
   */
  def createIdMatrix(rows: Seq[Row]): Array[Array[Int]] = {
    if(debug){
      println("Rows before splitting")
      rows.foreach(row => {
        println("  new row")
        row.getCells.asScala.foreach(cell => {
          println(s"    ${cell.getClass} colSpan: ${cell.getColSpan} rowSpan: ${cell.getRowSpan}")
        })
      })
    }

    val amountOfRows = rows.size
    // The width is the colSpan sum of the first row; rows(0) throws on an empty Seq, and
    // reduceLeft throws on a row without cells.
    val amountOfColumns = rows(0).getCells.asScala.map{
      case c:AbstractCell => c.getColSpan
    }.reduceLeft(_+_)

    // -1 marks a slot that no cell has claimed yet, which findFirstEmptyColumnInMatrix relies on.
    val matrix = Array.tabulate(amountOfRows, amountOfColumns){case (_,_) => -1}

    for(rowIndex <- 0 until rows.size){
      for(columnIndex <- 0 until rows(rowIndex).getCells.size()){
        val cell: AbstractCell = rows(rowIndex).getCells.get(columnIndex)
        addCellToMatrix(rowIndex, cell.getRowSpan, cell.getColSpan, matrix)
      }
    }

    matrix
  }

  /**
   * Rows are processed top to bottom, so slots already filled by rowspans from above are skipped
   * before this cell writes its own row index.
   */
  private def addCellToMatrix(row: Int, rowSpan: Int, colSpan: Int, matrix: Array[Array[Int]]): Unit = {
    val startColumn = findFirstEmptyColumnInMatrix(matrix, row)
    for(rowIndex <- row until row+rowSpan){
      for(columnIndex <- startColumn until startColumn+colSpan){
        matrix(rowIndex)(columnIndex) = row
      }
    }
  }

  /**
   * Throws SplitterException when the last column is reached and taken, which happens if a row's
   * cells need more columns than the first row defines.
   */
  private def findFirstEmptyColumnInMatrix(matrix: Array[Array[Int]], startRow: Int): Int = {
    var result:Int = -1
    var columnIndex = 0
    while(result == -1){
      if(matrix(startRow)(columnIndex) == -1){
        result = columnIndex
      } else if(columnIndex == matrix(0).size-1){
        throw new SplitterException("End of matrix reached without an empty column")
      }
      columnIndex = columnIndex+1
    }
    result
  }

  /**
   * Looks up the starting row, then walks that row's matrix columns, skipping columns owned by
   * other rows and stepping through its cells by colSpan until the running column passes colIdx.
   * Example: matrix row [0,2,2,2] with cells [A colSpan 2, B]: column 0 is skipped, A moves the
   * column to 3, which is not past 3, so B is returned for colIdx 3.
   */
  def findCellInIdMatrix(rowIdx: Int, colIdx: Int, rows: Seq[Row], idMatrix: Array[Array[Int]]): AbstractCell = {
    val spanningRowIdx = idMatrix(rowIdx)(colIdx)
    val row = rows(spanningRowIdx)

    var currentCellIdx = -1
    var currentColIdx = 0

    while(true){
      if(idMatrix(spanningRowIdx)(currentColIdx) != spanningRowIdx){
        currentColIdx = currentColIdx+1
      } else {
        currentCellIdx = currentCellIdx + 1
        val currentCell = row.getCells.get(currentCellIdx)

        currentColIdx = currentColIdx + currentCell.getColSpan
        if(currentColIdx > colIdx){
          return currentCell
        }
      }
    }
    // Reached by no path: the loop ends by return or by an out-of-range exception.
    null
  }
}

/**
 * Carries status code 500 when a row's cells do not fit the grid.
 */
class SplitterException(message: String) extends StatusCodeException(message, 500) {

}

class GeneralTableSplitter(addRowsToTable: (Seq[Row], Table.TableBuilder) => Unit,
                           buildTable:(Float, Float) => Table.TableBuilder,
                           inputRows: Seq[Row],
                           cellWidth: Float = GeneralTableMaker.cellWidthPortrait,
                           heightOfOnePage: Double = GeneralTableMaker.pageHeightPortrait) {

  val log = LoggerFactory.getLogger(this.getClass)
  /**
   * Built once from the unchanged inputRows, so row ids stay valid indices into it across every
   * move.
   */
  val startMatrix = GeneralTableSplitter.createIdMatrix(inputRows)

  /**
    * @return new Rows that all fit on single page
    */
  def splitRowsSoTheyAllFitOnPages(): Seq[Row] = {
    log.debug("started splitting the table")
    // Starts with every row on page 0; later pages appear only when moveThisRowToTheNextPage
    // appends them.
    var newRows = Seq(inputRows)
    var done = false
    var page = 0

    if(GeneralTableSplitter.debug){
      println("Table at the beginning")
      printTableInDebug(inputRows)
    }

    // Moves only push rows forward, so a settled page is never revisited; the loop ends when page
    // passes the last page, which may have grown in the inner loop.
    while (!done) {
      var id = newRows.flatten.size
      // Only the page being processed is ever the last page, because rows are pushed only from
      // page p to p+1 before p+1 is visited. The row count also stays equal to inputRows, so
      // counting id down from the total names this page's last row as an index into inputRows and
      // startMatrix. A row alone on its page stays there even when it is taller than the page, as
      // moving it on would only leave an empty page behind.
      while (newRows(page).size > 1 && isRowHigherThanPage(newRows(page))) {
        id -= 1
        newRows = moveLastRowToNextPage(newRows, id, page)

        if(GeneralTableSplitter.debug){
          println("Table one step further")
          newRows.foreach(rows =>{
            println("  new page")
            printTableInDebug(rows)
          })
        }
      }
      page += 1
      if (page >= newRows.size) {
        done = true
      }
    }
    log.debug("Successfully splitted the table")
    // The page grouping is discarded; the caller gets only the rows, with spans and borders set
    // for the breaks that were found.
    newRows.flatten
  }

  /**
    * @return true if the rows would take up more space than the page's height
    */
  protected def isRowHigherThanPage(rows: Seq[Row]): Boolean = {
    // A fresh builder for each call, so each check measures only the given rows with the
    // configured margin and cell width.
    val tableBuilder = buildTable(GeneralTableMaker.margin, cellWidth)
    addRowsToTable(rows, tableBuilder)
    tableBuilder.build().getHeight > heightOfOnePage
  }

  /**
    * Move the last row of a page to the next page, and make sure all borders and rowspans work
    */
  protected def moveLastRowToNextPage(rows: Seq[Seq[Row]], id: Int, from: Int): Seq[Seq[Row]] = {
    // Order matters: spans are shortened while row id is still on its source page, where
    // getPageAndIndexOfId finds it; the move then puts it first on the next page, the old first
    // row is merged beneath it, and borders are fixed last, over the final layout.
    var newRows = rows
    newRows = adaptRowsOfPreviousPageWithSpanningRows(newRows, id)
    newRows = moveThisRowToTheNextPage(newRows, from, id)
    newRows = adaptThePreviousFirstRowOfTheNextPage(newRows, id)
    newRows = fixBottomOfLastRowOnPage(newRows, from)
    newRows
  }

  /**
   * On every page, a cell whose rowSpan ends exactly at the page's last row gets normal bottom
   * width and the bottom colour of the last row's first cell. Example: on a 3-row page, a
   * rowSpan-3 cell in row 0 and the rowSpan-1 cells in row 2 qualify.
   */
  private def fixBottomOfLastRowOnPage(rows: Seq[Seq[Row]], from: Int): Seq[Seq[Row]] = {
    rows.map{
      rows => {
        val bottomColor = rows.last.getCells.get(0).getBorderColorBottom
        rows.zipWithIndex.map {
          case (row, idx) => {
            val builder = Row.builder()
              row.getCells.asScala.map {
              case c: AbstractCell => {
                if(c.getRowSpan == rows.size-idx){
                  TableUtils.setBorderColorBottom(
                    TableUtils.setBorderWidthBottom(c, GeneralTableMaker.normalLineWidth), bottomColor)
                } else {
                  c
                }
              }
            }.foreach(cell => builder.add(cell))
            builder.build()
          }
        }
      }
    }
  }

  /**
   * Row id now heads the next page, with the former first row below it. For each column of row
   * id+1 whose cell began at id or above, the covering cell in the second row is removed and the
   * matching first-row cell grows to that rowSpan plus one, restoring the vertical span. A moved
   * row alone on its page is left unchanged.
   */
  private def adaptThePreviousFirstRowOfTheNextPage(rows: Seq[Seq[Row]], id: Int): Seq[Seq[Row]] = {
    val (page, _) = getPageAndIndexOfId(rows, id)

    if(rows(page).size > 1){ //there are at least 2 rows on this page
      val firstRow = rows(page)(0)
      val secondRow = rows(page)(1)

      var newfirstRow:Row = firstRow
      var newSecondRow:Row = secondRow

      //All columns where we need to get information about the cells we need to transfer
      val colIndexesOfCellsToTranfser: Array[Int] = startMatrix(id+1)
        .zipWithIndex
        .filter(t => t._1 <= id)
        .map(t => t._2)

      // Cell indexes are computed on the unmodified secondRow, so this offset corrects them for
      // cells already removed. The count of columns transferred skips list entries of a cell
      // already handled.
      var amountOfDeletedCells = 0
      var amountOfTransferredColumns = 0

      colIndexesOfCellsToTranfser
        .zipWithIndex
        .map {
          case (colIndex, index) =>
            if(index>=amountOfTransferredColumns) {
            // replaceCellAtIndexWithRowspan keeps the first row's cell count, so its indices need
            // no offset.
            val firstCellIndex = getCellIndexOfFullRowThatIsAtMatrixColumn(firstRow, colIndex)
            val secondCellIndex = getCellIndexOfFullRowThatIsAtMatrixColumn(secondRow, colIndex) - amountOfDeletedCells
            val firstCell = firstRow.getCells.get(firstCellIndex)
            val secondCell = newSecondRow.getCells.get(secondCellIndex)

            val rowSpan = secondCell.getRowSpan + 1

            newfirstRow = replaceCellAtIndexWithRowspan(newfirstRow, firstCellIndex, rowSpan)
            newSecondRow = deleteCellFromRow(newSecondRow, secondCellIndex)

            amountOfDeletedCells = amountOfDeletedCells + 1
            amountOfTransferredColumns = amountOfTransferredColumns + firstCell.getColSpan
          }
        }

      // The second row got normal top widths while it headed the page; now that it is second, the
      // top widths of the original row id+1 are restored.
      newSecondRow = setTopBorderWidthsOfSecondCellOfPage(inputRows(id+1), newSecondRow)

      // Only the page's first two rows are replaced; the rest keep their order.
      rows.updated(page, rows(page).drop(2).+:(newSecondRow).+:(newfirstRow))
    } else {
      rows
    }

  }

  /**
    * When the first row of a page contains the last row of the previous page,
    * the borderwidth top of the cells should be adapted.
    */
  private def setTopBorderWidthsOfSecondCellOfPage(originalRow: Row, adaptedRow: Row): Row = {
    // Cells are matched index by index over the original row, so adaptedRow needs at least as many
    // cells.
    val builder = Row.builder()
    for(index <- 0 until originalRow.getCells.size) {
      val borderWidth = originalRow.getCells.get(index).getBorderWidthTop
      builder.add(TableUtils.setBorderWidthTop(adaptedRow.getCells.get(index), borderWidth))
    }
    builder.build()
  }

  /**
    * @param colIndex index in the matrix
    * @return the index in the row's cells
    */
  private def getCellIndexOfFullRowThatIsAtMatrixColumn(row: Row, colIndex: Int): Int = {
    var index = -1
    var columnsCovered = -1

    while(columnsCovered < colIndex){
      index = index+1
      columnsCovered = columnsCovered + row.getCells.get(index).getColSpan
    }

    index
  }

  private def replaceCellAtIndexWithRowspan(row:Row, index: Int, rowSpan: Int): Row = {
    val builder = Row.builder()
    for(i <- 0 until index){
      builder.add(row.getCells.get(i))
    }
    builder.add(TableUtils.setRowSpan(row.getCells.get(index), rowSpan))
    for(i <- index+1 until row.getCells.size()){
      builder.add(row.getCells.get(i))
    }
    builder.build()
  }

  private def deleteCellFromRow(row:Row, index: Int): Row = {
    val builder = Row.builder()
    for(i <- 0 until index){
      builder.add(row.getCells.get(i))
    }
    for(i <- index+1 until row.getCells.size()){
      builder.add(row.getCells.get(i))
    }
    builder.build()
  }

  /**
   * Starts from inputRows(id), not the page's copy, and puts an empty placeholder with the
   * covering cell's colSpan wherever an earlier row's cell covers a column, so the row stands
   * complete as a page's first row. The row then leaves the end of page from and becomes the first
   * row of page from+1, which is created if missing.
   */
  private def moveThisRowToTheNextPage(rows: Seq[Seq[Row]], from: Int, id: Int): Seq[Seq[Row]] = {
    // Counts covered columns, so list entries inside an already placed wide placeholder are
    // skipped.
    var placeholdersInserted = 0
    // Placeholder cells, as against the columns they cover, shift the insertion index.
    var placeholderCellsInserted = 0
    var row = inputRows(id)
    val placeholdersIndexes = getColumnIndexesToPlacePlaceHolders(id).sorted

    placeholdersIndexes.zipWithIndex.foreach{
      case (columnIndex, i) =>
        if(i>=placeholdersInserted) {
          // The insertion point is just after the last own cell left of the column; the shift for
          // earlier placeholders is added in correctBordersOfNewFirstRow.
          val cellIndex = findCellIndexOfLastColumnBeforeNeededOne(row, columnIndex, id) + 1
          val colSpan = getColSpanAtPosition(id, columnIndex)
          val placeHolderCell: AbstractCell = makePlaceHolderTextCell(colSpan)
          row = correctBordersOfNewFirstRow(row, inputRows(id), cellIndex, placeholderCellsInserted, placeHolderCell,
            if (rows.size > from) {
              rows(from)
            } else {
              Nil
            })
          placeholdersInserted = placeholdersInserted + colSpan
          placeholderCellsInserted = placeholderCellsInserted + 1
        }

    }

    val tempRows = rows.updated(from, rows(from).dropRight(1))
    if (tempRows.size <= from+1) {
      tempRows ++ Seq(Seq(row))
    } else {
      tempRows.updated(from+1, rows(from+1).+:(row))
    }
  }

  /**
   * Each existing cell gets rowSpan 1 and a normal top width because it now heads a page;
   * adaptThePreviousFirstRowOfTheNextPage later restores spans that reach the next row. The
   * placeholder takes its top colour from the original first cell and its side colours from the
   * facing sides of the original neighbours. Bottom widths come from the original cell at index
   * minus placeholdersInserted, clamped to 0.
   */
  private def correctBordersOfNewFirstRow(row: Row, originalRow: Row, cellIndex: Int, placeholdersInserted: Int, placeHolderCell: AbstractCell, pageRows: Seq[Row]): Row = {
    val tempRow = Row.builder
    var placeHolderInserted = false
    val adaptedPlaceHolder = TableUtils.setBorderWidthTop(placeHolderCell, GeneralTableMaker.normalLineWidth)

    for(index <- 0 until row.getCells.size()) {
      if(index == cellIndex+placeholdersInserted) {
        placeHolderInserted = true
        var newPlaceHolder = TableUtils.setBorderColorTop(adaptedPlaceHolder, originalRow.getCells.get(0).getBorderColorTop)
        if(index>0){
          newPlaceHolder = TableUtils.setBorderColorLeft(newPlaceHolder, originalRow.getCells.get(index-1).getBorderColorRight)
        }
        if(index<originalRow.getCells.size()-1){
          newPlaceHolder = TableUtils.setBorderColorRight(newPlaceHolder, originalRow.getCells.get(index+1).getBorderColorLeft)
        }
        tempRow.add(newPlaceHolder)
      }
      var cell: AbstractCell = row.getCells.get(index)
      cell = TableUtils.setRowSpan(cell, 1)
      cell = TableUtils.setBorderWidthTop(cell, GeneralTableMaker.normalLineWidth)
      cell = TableUtils.setBorderWidthBottom(cell, originalRow.getCells.get(Math.max(0, index-placeholdersInserted))
        .getBorderWidthBottom)
      tempRow.add(cell)
    }

    if(!placeHolderInserted) { //this is when the placeholder must be added at the end of the row
      // A placeholder appended at the end keeps only the normal top width, without the colour
      // copies.
      tempRow.add(adaptedPlaceHolder)
    }

    tempRow.build()
  }

  /**
   * A blank text cell that spans the covered columns, with normal width on every border.
   */
  private def makePlaceHolderTextCell(colSpan: Int):TextCell = {
    TextCell.builder
      .text("")
      .colSpan(colSpan)
      .borderWidth(GeneralTableMaker.normalLineWidth)
      .build
  }

  /**
   * Matrix values never exceed their own row index, so a value other than id marks a column
   * covered from a row above.
   */
  private def getColumnIndexesToPlacePlaceHolders(id: Int) : Array[Int] = {
    startMatrix(id).zipWithIndex
      .collect{case(value,index) if value!=id => index}
  }

  /**
   * Own cells count once and foreign columns are tallied separately, so the result is the index in
   * inputRows(id) of the last own cell before columnIndex, or -1 if there is none. Example: id 3,
   * matrix row [0,3,3,1,3] and columnIndex 3: column 0 is foreign, then the colSpan-2 cell at
   * columns 1 and 2 ends the walk, giving 1 - 1 = 0.
   */
  private def findCellIndexOfLastColumnBeforeNeededOne(row:Row, columnIndex: Int, id: Int): Int = {
    var currentInceptionIndex = -1
    var skippedIndexes = 0
    var currentIndex = -1

    while(currentIndex != columnIndex - 1){
      currentIndex = currentIndex+1
      if(startMatrix(id)(currentIndex) == id) {
        // A cell spanning several columns counts once; the other columns it covers are stepped over.
        currentInceptionIndex = currentInceptionIndex + 1
        currentIndex = currentIndex + getColSpanAtPosition(id, currentIndex) - 1
      } else {
        currentInceptionIndex = currentInceptionIndex + 1
        skippedIndexes = skippedIndexes + 1
      }
    }

    currentInceptionIndex-skippedIndexes
  }

  private def getColSpanAtPosition(rowIndex: Int, colIndex: Int): Int = {
    GeneralTableSplitter.findCellInIdMatrix(rowIndex, colIndex, inputRows, startMatrix).getColSpan
  }

  /**
    * Remove a rowSpan of the cells that have the highest rowSpan AND start on the previous page
    */
  private def adaptRowsOfPreviousPageWithSpanningRows(rows: Seq[Seq[Row]], id: Int): Seq[Seq[Row]] = {
    val (pageOfId, _) = getPageAndIndexOfId(rows, id)
    // The distinct starting rows of the cells that cover row id from above.
    val spanningIds = startMatrix(id).filter(_ != id).toSet

    var newRows = rows
    for(spanningId <- spanningIds){
      val (spanningPage, spanningIndex) = getPageAndIndexOfId(rows, spanningId)
      if(spanningPage == pageOfId){
        val rowToAdapt = rows(spanningPage)(spanningIndex)
        val adaptedRow = decrementSpanningForRow(rowToAdapt)

        newRows = newRows.updated(pageOfId, newRows(pageOfId).updated(spanningIndex, adaptedRow))
      } else {
        val rowToAdapt = rows(pageOfId)(0)
        val adaptedRow = decrementSpanningForRow(rowToAdapt)

        newRows = newRows.updated(pageOfId, newRows(pageOfId).updated(0, adaptedRow))
      }

    }
    newRows
  }

  /**
   * Shortens by one every cell that has the row's largest rowSpan.
   */
  private def decrementSpanningForRow(rowToAdapt: Row): Row ={
    val cellsToAdapt = getCellsWithHighestRowSpan(rowToAdapt)

    val adaptedCells = rowToAdapt.getCells.asScala.map{
      case c: AbstractCell =>
        if(cellsToAdapt.contains(c)){
          TableUtils.setRowSpan(c, c.getRowSpan -1)
        } else {
          c
        }
    }

    val builder = Row.builder()
    adaptedCells.foreach(cell => builder.add(cell))
    builder.build()
  }

  /**
   * max throws on a row without cells; ties are all returned.
   */
  private def getCellsWithHighestRowSpan(row: Row): mutable.Buffer[AbstractCell] = {
    val maxRowSpan = row.getCells.asScala.map(_.getRowSpan).max
    row.getCells.asScala.filter(cell => cell.getRowSpan == maxRowSpan)
  }

  /**
    * @param rows the rows of the entire table
    * @return Tuple with
    *         first: the page where the given id cell is located
    *         second: the index of the row with id id in the given page
    */
  private def getPageAndIndexOfId(rows: Seq[Seq[Row]], id: Int): (Int, Int) ={
    var page = -1
    var index = -1
    var tempIndex = id

    while(index == -1){
      page = page+1
      tempIndex = tempIndex - rows(page).size
      if(tempIndex < 0){
        index = tempIndex + rows(page).size
      }
    }
    (page, index)
  }

  /**
   * The splitting loop calls this only when debug is set.
   */
  protected def printTableInDebug(rows: Seq[Row]): Unit = {
    println("printTableInDebug")
    rows.foreach(row => {
      println("\tnew row started ")
      row.getCells.asScala.foreach(cell => {
        val rowSpan = cell.getRowSpan
        val colSpan = cell.getColSpan
        val typeCell = cell match{
          case c:ImageCell => "image cell"
          case c:TextCell => "text cell"
          case c:ParagraphCell => "paragraph cell"
          case _ => "abstract cell"
        }
        println(s"\t\t$typeCell, rowSpan: $rowSpan, colSpan: $colSpan")
      })
    })
  }
}
