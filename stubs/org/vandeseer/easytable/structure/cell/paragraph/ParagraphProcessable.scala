// Stand-in for easytable's ParagraphProcessable, written for this project from its callers: the
// common type of the parts a paragraph is made of (Markup and StyledText).
package org.vandeseer.easytable.structure.cell.paragraph

trait ParagraphProcessable
