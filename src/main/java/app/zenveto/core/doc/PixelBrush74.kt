/*
 * Applies one brush stroke in place to a row-major ARGB buffer, either dragging colour along the
 * stroke (smudge) or box-averaging it (blur). stroke validates the input and splits the segment
 * into short sub-segments. stamp then paints a round dab at each sub-segment's end. Each dab reads
 * from a copy of the pixels it needs, converts them to premultiplied channels, blends the result
 * by strength and radial falloff, and writes back only the pixels whose packed value changes.
 */
package app.zenveto.core.doc

import app.zenveto.core.geom.Vec2
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** CPU smudge and blur brushes over straight-alpha ARGB pixel buffers. */
object PixelBrush74 {
    enum class Mode { Smudge, Blur }
    data class Settings(
        val size: Double = 64.0,
        val strength: Double = .50,
        val hardness: Double = .50,
        val blurRadius: Int = 6,
    ) { fun valid() = size.isFinite() && size in 1.0..256.0 && strength.isFinite() && strength in 0.0..1.0 && hardness.isFinite() && hardness in 0.0..1.0 && blurRadius in 1..32 }

    /** @return true when at least one pixel changed. */
    fun stroke(pixels:IntArray,width:Int,height:Int,from:Vec2,to:Vec2,settings:Settings,mode:Mode,allowed:((Int,Int)->Boolean)?=null):Boolean {
        // Caps the buffer at 1 shl 22 pixels. The product is taken in Long so that a large width
        // times height cannot overflow Int before the comparison.
        require(width>0 && height>0 && width.toLong()*height<=(1 shl 22))
        require(pixels.size==width*height && settings.valid())
        // Zero strength makes every blend weight zero, so the method returns before any work.
        if (!listOf(from.x,from.y,to.x,to.y).all { it.isFinite() && abs(it)<=Double.MAX_VALUE } || settings.strength==0.0) return false
        val length = from.distanceTo(to)
        if (!length.isFinite()) return false
        // A smudge shorter than a hundredth of a pixel has no drag offset to sample from, so it is
        // skipped; blur still paints at a single point.
        if (mode==Mode.Smudge && length < .01) return false
        // Dab spacing is an eighth of the brush size, but at least one pixel. For example, size 64
        // gives spacing 8, so a 20-pixel stroke takes ceil(2.5) = 3 stamps; the count is clamped
        // to 1..128.
        val steps = ceil(length / max(1.0, settings.size / 8.0)).toInt().coerceIn(1,128)
        var changed=false
        repeat(steps){index->
            val a = from + (to-from) * (index.toDouble()/steps)
            val b = from + (to-from) * ((index+1).toDouble()/steps)
            // stamp is called before the || so that every step paints even after changed is
            // already true.
            changed = stamp(pixels,width,height,a,b,settings,mode,allowed) || changed
        }
        return changed
    }

    private fun stamp(p:IntArray,w:Int,h:Int,a:Vec2,b:Vec2,s:Settings,mode:Mode,allowed:((Int,Int)->Boolean)?):Boolean {
        val radius=s.size/2.0
        val minX=floor(b.x-radius).toInt().coerceIn(0,w); val maxX=ceil(b.x+radius).toInt().coerceIn(0,w)
        val minY=floor(b.y-radius).toInt().coerceIn(0,h); val maxY=ceil(b.y+radius).toInt().coerceIn(0,h)
        if (minX>=maxX || minY>=maxY) return false
        // Blur needs blurRadius+1 extra pixels around the dab for its window. Smudge needs the
        // larger axis offset of the sub-segment, capped at the image size, plus 2 for bilinear
        // neighbours.
        val margin = if (mode==Mode.Blur) s.blurRadius+1 else ceil(min(max(abs(b.x-a.x),abs(b.y-a.y)), max(w,h).toDouble())).toInt()+2
        val sx = if (mode==Mode.Blur) minX-margin else (minX-margin).coerceAtLeast(0)
        val sy = if (mode==Mode.Blur) minY-margin else (minY-margin).coerceAtLeast(0)
        val ex = if (mode==Mode.Blur) maxX+margin else (maxX+margin).coerceAtMost(w)
        val ey = if (mode==Mode.Blur) maxY+margin else (maxY+margin).coerceAtMost(h)
        val rw=ex-sx; val rh=ey-sy
        val source=IntArray(rw*rh)
        // The blur region may extend past the image, so its coordinates are clamped to the nearest
        // edge pixel. Smudge copies whole in-bounds rows instead.
        if (mode==Mode.Blur) for(y in 0 until rh) for(x in 0 until rw) source[y*rw+x]=p[(sy+y).coerceIn(0,h-1)*w+(sx+x).coerceIn(0,w-1)]
        else for(y in 0 until rh) p.copyInto(source,y*rw,(sy+y)*w+sx,(sy+y)*w+ex)
        // Builds a summed-area table per premultiplied channel, with an extra leading row and
        // column of zeros so that box sums need no bounds checks.
        val integral = if (mode==Mode.Blur) Array(4){DoubleArray((rw+1)*(rh+1))} else null
        if (integral!=null) for(y in 0 until rh) for(x in 0 until rw){
            val c=channels(source[y*rw+x])
            for(i in 0 until 4) integral[i][(y+1)*(rw+1)+x+1]=c[i]+integral[i][y*(rw+1)+x+1]+integral[i][(y+1)*(rw+1)+x]-integral[i][y*(rw+1)+x]
        }
        var changed=false
        for(y in minY until maxY) for(x in minX until maxX){
            if(allowed!=null&&!allowed(x,y)) continue
            val distance=hypot(x+.5-b.x,y+.5-b.y)/radius
            if(distance>=1.0) continue
            // The dab is full strength inside the hardness fraction of the radius and falls
            // linearly to zero at the rim. For example, hardness .5 at distance .75 gives
            // (1-.75)/.5 = .5.
            val falloff=if(distance<=s.hardness)1.0 else (1-distance)/max(1-s.hardness,.001)
            val alpha=s.strength*falloff
            val colour = if (integral!=null) {
                val x0=max(0,x-sx-s.blurRadius); val y0=max(0,y-sy-s.blurRadius)
                val x1=min(rw,x-sx+s.blurRadius+1); val y1=min(rh,y-sy+s.blurRadius+1)
                val count=(x1-x0)*(y1-y0)
                DoubleArray(4){(integral[it][y1*(rw+1)+x1]-integral[it][y0*(rw+1)+x1]-integral[it][y1*(rw+1)+x0]+integral[it][y0*(rw+1)+x0])/count}
            } else {
                // Samples the copy at the position offset backwards by the sub-segment's movement,
                // so colour is dragged forward along the stroke.
                val sampleX=x-(b.x-a.x); val sampleY=y-(b.y-a.y)
                val left=floor(sampleX).toInt(); val top=floor(sampleY).toInt()
                val ax=sampleX-left; val ay=sampleY-top
                // Samples outside the copied region read as 0, which is fully transparent.
                fun local(px:Int,py:Int) = if(px in sx until ex&&py in sy until ey) source[(py-sy)*rw+px-sx] else 0
                fun get(px:Int,py:Int) = channels(local(px,py))
                val c00=get(left,top); val c10=get(left+1,top); val c01=get(left,top+1); val c11=get(left+1,top+1)
                DoubleArray(4){c00[it]*(1-ax)*(1-ay)+c10[it]*ax*(1-ay)+c01[it]*(1-ax)*ay+c11[it]*ax*ay}
            }
            val old=p[y*w+x]; val oldColour=channels(old)
            // Blending happens in premultiplied space, so transparent pixels do not tint the
            // result.
            val new=DoubleArray(4){oldColour[it]*(1-alpha)+colour[it]*alpha}
            val packed=pack(new)
            if(packed!=old){p[y*w+x]=packed; changed=true}
        }
        return changed
    }
    /**
     * Returns alpha followed by the red, green and blue channels, each premultiplied by alpha/255.
     */
    private fun channels(c:Int)=doubleArrayOf((c ushr 24).toDouble(),(c ushr 16 and 255)*(c ushr 24)/255.0,(c ushr 8 and 255)*(c ushr 24)/255.0,(c and 255)*(c ushr 24)/255.0)
    private fun pack(c:DoubleArray):Int{
        // Zero alpha packs to 0, which avoids dividing by zero when converting back from
        // premultiplied values.
        val a=c[0].roundToInt().coerceIn(0,255); if(a==0)return 0
        fun rgb(i:Int)=(c[i]*255.0/c[0]).roundToInt().coerceIn(0,255)
        return a shl 24 or (rgb(1) shl 16) or (rgb(2) shl 8) or rgb(3)
    }
}
