/*
 * Applies one sculpt brush dab to a mesh and returns a copy whose vertices are moved and whose
 * other fields are kept. neighbours turns face edges into a per-vertex adjacency list, which only
 * the Smooth brush reads. stamp checks its inputs, picks one center or two mirrored across x = 0,
 * and takes each center's normal from its nearest vertex. For Scrape and Fill it first gets a
 * reference height per center from planeHeight. It then moves every vertex by its nearest center's
 * brush offset.
 */
package app.zenveto.core.doc

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object MeshSculpt3D {
     fun neighbours(mesh: Mesh3D): List<List<Int>> {
        val out = Array(mesh.vertices.size) { linkedSetOf<Int>() }
        // Each consecutive index pair, including the wrap from last to first, is linked both ways;
        // linked sets drop the repeats from edges shared by two faces and keep first-seen order.
        mesh.faces.forEach{f->for(i in f.indices){val a=f[i];val b=f[(i+1)%f.size];out[a]+=b;out[b]+=a}}
        return out.map{it.toList()}
    }
    /**
     * The default adjacency is rebuilt on every call, so callers making many dabs on an unchanged
     * topology can pass one in; its size must equal the vertex count.
     */
    fun stamp(mesh:Mesh3D,brush:SculptBrush3D,center:V3,delta:V3,radius:Double,strength:Double,subtract:Boolean=false,symmetry:Boolean=false,adjacency:List<List<Int>> = neighbours(mesh)):Mesh3D{
        require(radius.isFinite()&&radius>=0.0001&&radius<=10000.0&&strength.isFinite()&&strength>=0.0&&strength<=1.0)
        // Reject non-finite and absurd magnitudes up front.
        require(listOf(center,delta).all{v->listOf(v.x,v.y,v.z).all{it.isFinite()&&kotlin.math.abs(it)<=1e6}})
        require(adjacency.size==mesh.vertices.size)
        if(strength==0.0||mesh.vertices.isEmpty())return mesh
        // The mirror is used only when the center sits more than 0.1% of the radius off x = 0,
        // e.g. radius 2 with x = 0.001 gives a single center.
        val centers=if(symmetry&&kotlin.math.abs(center.x)>radius*0.001)listOf(center,center.copy(x=-center.x)) else listOf(center)
        val normals=MeshSurface3D.normals(mesh)
        // The normal of the vertex nearest to each stamp center, used for every vertex it affects.
        val frontNormals=centers.map{c->normals[mesh.vertices.indices.minByOrNull{(mesh.vertices[it]-c).dot(mesh.vertices[it]-c)}!!]}
        val direction=if(subtract)-1.0 else 1.0
        // Reference plane height per center; only Scrape and Fill use it.
        val plane=DoubleArray(centers.size){k->if(brush==SculptBrush3D.Scrape||brush==SculptBrush3D.Fill)planeHeight(mesh,frontNormals,centers,radius,k) else 0.0}
        val moved=mesh.vertices.mapIndexed{i,p->
            val k=centers.indices.minByOrNull{j->(p-centers[j]).let{v->v.dot(v)}}!!
            // Smoothstep falloff: at radius 1 and distance 0.5, t = 0.5 and falloff = 0.5.
            // Vertices are skipped when the center normal's squared length is below 0.1.
            val c=centers[k];val d=p-c;val distance=sqrt(d.dot(d));val normal=frontNormals[k];if(distance>=radius||normal.dot(normal)<0.1)return@mapIndexed p;val t=(1.0-distance/radius).coerceIn(0.0,1.0);val falloff=t*t*(3-2*t)
            val power=strength*falloff
            val h=d.dot(normal);val tangent=d-normal*h
            // Index 1 is always the mirrored center, so its grab delta is flipped in x.
            val grabDelta=if(k==1)delta.copy(x=-delta.x) else delta
            val dab=when(brush){
                SculptBrush3D.Draw->normal*(radius*0.045*power*direction)
                SculptBrush3D.DrawSharp->normal*(radius*0.07*power*t*t*direction)
                SculptBrush3D.Inflate->normals[i]*(radius*0.045*power*direction)
                SculptBrush3D.Clay->{val desired=radius*0.09*direction-h;normal*(desired.coerceIn(-radius*0.04,radius*0.04)*power)}
                SculptBrush3D.Flatten->normal*((-h).coerceIn(-radius*0.08,radius*0.08)*power)
                // Pull toward the center along the surface and dip along the normal.
                SculptBrush3D.Crease->tangent*(-0.16*power*direction)+normal*(-radius*0.035*power*direction)
                SculptBrush3D.Pinch->tangent*(-0.18*power*direction)
                SculptBrush3D.Grab->grabDelta*power
                // Adding cuts vertices above the plane down toward it, by at most 6% of the
                // radius; subtracting lifts vertices below it.
                SculptBrush3D.Scrape->if(direction>0)if(h>plane[k])normal*(min(0.0,plane[k]-h).coerceAtLeast(-radius*0.06)*power) else V3(0.0,0.0,0.0) else if(h<plane[k])normal*(max(0.0,plane[k]-h).coerceAtMost(radius*0.06)*power) else V3(0.0,0.0,0.0)
                SculptBrush3D.Fill->if(direction>0)if(h<plane[k])normal*(max(0.0,plane[k]-h).coerceAtMost(radius*0.05)*power) else V3(0.0,0.0,0.0) else if(h>plane[k])normal*(min(0.0,plane[k]-h).coerceAtLeast(-radius*0.05)*power) else V3(0.0,0.0,0.0)
                // Moves the vertex toward its neighbours' mean by 22% of power; a vertex with no
                // neighbours stays put.
                SculptBrush3D.Smooth->{val ids=adjacency[i];if(ids.isEmpty())V3(0.0,0.0,0.0) else (ids.map{mesh.vertices[it]}.reduce{a,b->a+b}*(1.0/ids.size)-p)*(0.22*power)}
            }
            p+dab
        }
        return mesh.copy(vertices=moved)
    }

    private fun planeHeight(mesh: Mesh3D, normals: List<V3>, centers: List<V3>, radius: Double, brushIndex: Int): Double {
        // Falloff-weighted mean height, along the center's normal, of the vertices inside the brush radius.
        var sum = 0.0
        var weightSum = 0.0
        for (i in mesh.vertices.indices) {
            val d = mesh.vertices[i] - centers[brushIndex]
            val distance = sqrt(d.dot(d))
            val normal = normals[brushIndex]
            if (distance >= radius || normal.dot(normal) < 0.1) continue
            val t = (1.0 - distance / radius).coerceIn(0.0, 1.0)
            val weight = t * t * (3 - 2 * t)
            sum += d.dot(normal) * weight
            weightSum += weight
        }
        return if (weightSum > 0) sum / weightSum else 0.0
    }
}
