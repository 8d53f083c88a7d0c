/*
 * Orders PuppetKey2D values by their frame, ascending, through compareValues.
 */
package app.zenveto.studio.ui

import app.zenveto.core.doc.PuppetKey2D

class PuppetKeyFrameComparator : Comparator<PuppetKey2D> {
    override fun compare(a: PuppetKey2D, b: PuppetKey2D): Int = compareValues(a.frame, b.frame)
}
