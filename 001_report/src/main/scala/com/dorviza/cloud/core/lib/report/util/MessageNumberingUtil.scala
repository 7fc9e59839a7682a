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
   * 'z' - '0' = 122 - 48 = 74.
   */
  private final val numberSystemBase: Long = 'z'.toLong-smallestNumber //The highest value is lower case z

  def messageNumberToUniqueViewNumber(messageNumber: String, page: Int): Long =
    // The page is the most significant digit. For page 2 and "1A": 2*74 + 1 = 149, then 149*74 +
    // 17 = 11043. An empty messageNumber returns the page.
    messageNumber.foldLeft(page.toLong)( (number: Long, character: Char) => {
      if(character < smallestNumber || character > smallestNumber+numberSystemBase) {
          throw new StatusCodeException(s"Unexpected messageNumber $messageNumber", 500)
      }
      number*numberSystemBase + (character.toLong-smallestNumber)
    })

}
