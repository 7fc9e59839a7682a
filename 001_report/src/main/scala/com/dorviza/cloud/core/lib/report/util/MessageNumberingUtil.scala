package com.dorviza.cloud.core.lib.report.util

import com.dorviza.cloud.core.lib.report.model.exceptions.StatusCodeException

/**
  * Transforms an alphanumerical unique messageNumber and a page number
  * to a unique view number
  *
  */
object MessageNumberingUtil {

  private final val smallestNumber: Long = '0'.toLong
  /**
   * 'z' - '0' + 1 = 122 - 48 + 1 = 75, so the digits run from 0 to 74.
   */
  private final val numberSystemBase: Long = 'z'.toLong-smallestNumber+1 //The highest value is lower case z

  def messageNumberToUniqueViewNumber(messageNumber: String, page: Int): Long =
    // The page is the most significant digit. For page 2 and "1A": 2*75 + 1 = 151, then 151*75 +
    // 17 = 11342. An empty messageNumber returns the page.
    messageNumber.foldLeft(page.toLong)( (number: Long, character: Char) => {
      if(character < smallestNumber || character >= smallestNumber+numberSystemBase) {
          throw new StatusCodeException(s"Unexpected messageNumber $messageNumber", 500)
      }
      number*numberSystemBase + (character.toLong-smallestNumber)
    })

}
