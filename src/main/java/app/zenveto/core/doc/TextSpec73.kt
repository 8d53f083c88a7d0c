/*
 * Holds the serializable settings of one text block, with a default for every field, and a valid()
 * check over its text length and numeric sizes.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/**
 * valid() passes only when the text has at most 4000 characters and all nine numeric fields are
 * finite and within their ranges; characterSpacing alone may go negative, down to -20. Colors,
 * font, alignment, vertical and borderBrush are not checked.
 */
@Serializable data class TextSpec73(val text:String="",val width:Double=400.0,val height:Double=240.0,val size:Double=48.0,val font:TextFont73=TextFont73.Sans,val align:TextAlign73=TextAlign73.Left,val vertical:Boolean=false,val color:Long=0xFF302344L,val strokeColor:Long=0xFF000000L,val strokeWidth:Double=0.0,val background:Long=0x00FFFFFFL,val paddingX:Double=12.0,val paddingY:Double=12.0,val characterSpacing:Double=0.0,val lineSpacing:Double=8.0,val borderColor:Long=0xFF7952CBL,val borderWidth:Double=0.0,val borderBrush:TextBorder87=TextBorder87.Standard){fun valid()=text.length<=4000&&listOf(width,height,size,strokeWidth,borderWidth,paddingX,paddingY,characterSpacing,lineSpacing).all{it.isFinite()}&&width in 1.0..16384.0&&height in 1.0..16384.0&&size in 1.0..512.0&&strokeWidth in 0.0..64.0&&borderWidth in 0.0..64.0&&paddingX in 0.0..512.0&&paddingY in 0.0..512.0&&characterSpacing in -20.0..100.0&&lineSpacing in 0.0..200.0}
