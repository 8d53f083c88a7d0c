/*
 * Procedurally assembles a low-poly fox mesh, its bone rig and a looping jump animation, and
 * returns the model with one colour per face. A private Builder accumulates vertices, faces, face
 * colours and vertex bindings; each appended part shifts its face indices by the current vertex
 * count. The order of part calls therefore fixes every index later written back into the colour
 * and binding lists. Keyframes are computed last, by deforming the finished rig.
 */
package app.zenveto.core.doc

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** A rigged, animated low-poly fox assembled from procedural mesh parts. */
object FoxDemo3D {
    fun create(): MeshModel3D {
        // build returns the colours separately, so here they are attached to a copy of the mesh.
        val (model, colours) = build()
        return model.copy(mesh = model.mesh.copy(faceColours = colours))
    }

    /** Face colours for [mesh]; when it carries none, they are rebuilt for the original fox topology. */
    fun colours(mesh: Mesh3D): List<Long> {
        if (mesh.faceColours.isNotEmpty()) return mesh.faceColours
        val (expected, colours) = build()
        // The size check only confirms the mesh matches the fox built here; a mismatch throws
        // IllegalArgumentException from require.
        require(mesh.vertices.size == expected.mesh.vertices.size && mesh.faces.size == expected.mesh.faces.size)
        return colours
    }

    private fun build(): Pair<MeshModel3D, List<Long>> {
        val b = Builder()
        val rust = 0xFFC86625L
        val cream = 0xFFEEE1C6L
        val dark = 0xFF29211FL
        val bones = mutableListOf(
            Bone3D("body", "Spine", V3(-0.65, 0.15, 0.0), V3(0.70, 0.18, 0.0)),
            Bone3D("head", "Neck and head", V3(0.65, 0.20, 0.0), V3(1.35, 0.62, 0.0), "body")
        )

        // The torso is lofted along a spline profile; body-to-head weights blend across the neck
        // so there is no hard joint.
        val spine = listOf(V3(-1.02,.16,.10),V3(-.77,.16,.34),V3(-.35,.17,.33),V3(.25,.18,.34),V3(.61,.25,.35),V3(.88,.40,.31),V3(1.21,.59,.27),V3(1.48,.49,.145),V3(1.82,.46,.045))
        val m = 49; val n = 24; val base = b.vertices.size
        // Catmull-Rom evaluation: the integer part of t picks the segment and the fraction is the
        // local parameter. Neighbour indices are clamped, so end points stand in for missing
        // neighbours. With 9 control points, t runs 0 to 8.
        fun spineCurve(t:Double): V3 { val i = t.toInt().coerceIn(0,spine.lastIndex-1); val u = (t-i).coerceIn(0.0,1.0); val a=spine[(i-1).coerceAtLeast(0)]; val bb=spine[i]; val c=spine[i+1]; val d=spine[(i+2).coerceAtMost(spine.lastIndex)]
            return (bb*2.0 + (c-a)*u + (a*2.0 - bb*5.0 + c*4.0 - d)*(u*u) + (bb*3.0 - a - c*3.0 + d)*(u*u*u))*0.5 }
        // Rings are spread evenly over t; the spline point's z is used as the ring radius, and
        // sections are flattened sideways to .86 except past x = 1.4.
        val bodyV = (0..<m).flatMap { ring -> val t=ring.toDouble()/(m-1)*(spine.lastIndex); val c=spineCurve(t)
            (0..<n).map { j -> val a=2*PI*j/n; val r=c.z; val p=V3(c.x, c.y+cos(a)*r, sin(a)*r*(if(c.x>1.4)1.05 else .86)); p } }
        // (j+1)%n closes each ring's seam; the two extra faces cap the first ring (reversed
        // winding) and the last ring.
        val bodyF = (0..<m-1).flatMap { ring -> (0..<n).map { j -> val a=ring*n+j; val b0=ring*n+(j+1)%n; val c=(ring+1)*n+(j+1)%n; val d=(ring+1)*n+j; listOf(a,b0,c,d) } } +
            listOf((0..<n).toList().reversed(),((m-1)*n..<m*n).toList())
        b.part(Mesh3D(bodyV,bodyF),"body",rust)
        // part appends one binding per vertex in order, so base+i is this vertex's binding.
        // Weights ramp between x = .60 and 1.10, e.g. x = .85 gives u = .5: half body, half head.
        bodyV.indices.forEach { i -> val u=((bodyV[i].x-.60)/.50).coerceIn(0.0,1.0); b.bindings[base+i]=VertexBinding3D(base+i,when{u<.001->listOf(BoneWeight3D("body",1.0)); u>.999->listOf(BoneWeight3D("head",1.0)); else->listOf(BoneWeight3D("body",(1-u)), BoneWeight3D("head",u))}) }
        // The body is the first part, so face f is also colour index f; low, low-front and
        // far-front centroids become cream.
        bodyF.indices.forEach { f -> val c=bodyF[f].map{bodyV[it]}.reduce(V3::plus)*(1.0/bodyF[f].size); if(c.y<.04||c.x>.70&&c.y<.36||c.x>1.40&&c.y<.48) b.colours[f]=cream }
        // strand*37%211 scatters strand roots along the spline up to t = 6.4, and the angle
        // advances a fixed step per strand; strands past x = .85 follow the head bone.
        repeat(210){ strand-> val t=6.4*((strand*37%211)/211.0); val c=spineCurve(t); val a=2.399963229728653*strand; val normal=V3(-.14,cos(a),sin(a)).normalized(); val r=V3(c.x,c.y+cos(a)*c.z*.99,sin(a)*c.z*.86*.99); val t2=r+normal*(.035+strand%4*.006)+V3(-.035,-.01,0.0); val bone=if(c.x>.85)"head"else"body"; val tone=if(r.y<.04||(r.x>.70&&r.y<.36))cream else if(strand%5==0)0xFFAA5324L else rust; b.tube(r,t2,.006,.0005,bone,tone,3) }

        b.ell(V3(1.86,.46,0.0),V3(.080,.065,.095),"head",dark,12,6)
        listOf(-1.0,1.0).forEach { side->
            b.ell(V3(1.38,.67,side*.234),V3(.083,.061,.028),"head",dark,12,8)
            b.ell(V3(1.402,.675,side*.253),V3(.041,.040,.012),"head",0xFFD5A13CL,10,6)
            b.ell(V3(1.413,.678,side*.264),V3(.012,.029,.006),"head",0xFF100F0CL,8,6)
            b.ear(side*.20)
        }

        // Each row holds the attach x, leg name, knee x-offset and foot x-offset, typed Any and
        // cast back below.
        listOf(listOf(.55,"fore",-0.04,.03),listOf(-.73,"hind",.22,-.05)).forEach{(xt,label,paw,heel)->
            val x=xt as Double; val prefix=label as String; val px=paw as Double; val ax=heel as Double; listOf(-1.0,1.0).forEach{s->
                val z=s*.245; val part="$prefix${if(s<0)"L"else"R"}"; val top=V3(x,.12,z); val knee=V3(x+px,-.46,z); val foot=V3(x+ax,-.88,z)
                // Lower bones are named upper name plus "lower", which the foot search below
                // relies on.
                bones+=Bone3D(part,"$part upper",top,knee,"body"); bones+=Bone3D("${part}lower","$part lower",knee,foot,part)
                if(prefix=="hind") b.ell(top,V3(.24,.28,.115),part,rust)
                b.tube(top,knee,if(prefix=="fore").15 else .20,.082,part,rust); b.tube(knee,foot,.084,.056,"${part}lower",dark); b.ell(foot+V3(.070,-.055,0.0),V3(.16,.070,.085),"${part}lower",dark,12,6)
            }
        }

        val tailSpine=listOf(V3(-.97,.25,0.0),V3(-1.42,.12,0.0),V3(-1.93,.05,.06),V3(-2.39,.20,.13),V3(-2.72,.40,.16)); repeat(4){bones+=Bone3D("tail$it","Tail ${it+1}",tailSpine[it],tailSpine[it+1],if(it==0)"body" else "tail${it-1}")}
        val radii=listOf(.17,.25,.27,.19,.012); val ringCount=17; val sides=16; val tailBase=b.vertices.size
        fun tc(t:Double): V3 { val v=t.coerceIn(0.0,4.0); val i=v.toInt().coerceAtMost(3); val u=v-i; val a=tailSpine[(i-1).coerceAtLeast(0)];val c=tailSpine[i];val d=tailSpine[i+1];val e=tailSpine[(i+2).coerceAtMost(4)]; return (c*2.0 + (d-a)*u + (a*2.0-c*5.0+d*4.0-e)*(u*u) + (c*3.0-a-d*3.0+e)*(u*u*u))*0.5 }
        // Radius interpolates between segment end radii, narrowing to .012 at the tip; the ring
        // frame crosses a central-difference tangent with the z axis.
        val tailV=(0..<ringCount).flatMap{ring->val t=ring/4.0;val i=t.toInt().coerceAtMost(3);val u=(t-i).coerceIn(0.0,1.0); val c=tc(t); val rad=radii[i]*(1-u)+radii[i+1]*u; val tang=(tc(t+.01)-tc(t-.01)).normalized(); val side=tang.cross(V3(0.0,0.0,1.0)).normalized(); val up=side.cross(tang); (0..<sides).map{j->val a=2*PI*j/sides; c+(side*cos(a)+up*sin(a))*rad}}
        val tailF=(0..<ringCount-1).flatMap{ring->(0..<sides).map{j->val a=ring*sides+j;val b0=ring*sides+(j+1)%sides;val c=(ring+1)*sides+(j+1)%sides;val d=(ring+1)*sides+j;listOf(a,b0,c,d)}}+listOf((0..<sides).toList().reversed(),((ringCount-1)*sides..<ringCount*sides).toList());b.part(Mesh3D(tailV,tailF),"tail0",rust)
        // For ring 6, t = 1.5: tail1 and tail2 each get .5. Ring 16 clamps to k = 3 and binds
        // fully to tail3. Tail faces are the most recent part, so their colours count back from
        // the list end, and rings 12 onward turn cream.
        tailV.indices.forEach{i->val t=i/sides/4.0;val k=t.toInt().coerceAtMost(3);val u=(t-k).coerceIn(0.0,1.0);b.bindings[b.bindings.indexOfFirst{it.vertex==tailBase+i}]=VertexBinding3D(tailBase+i,if(k<3&&u>.001)listOf(BoneWeight3D("tail$k",1-u),BoneWeight3D("tail${k+1}",u))else listOf(BoneWeight3D("tail$k",1.0)))}; tailF.indices.forEach{if(it/sides>=12)b.colours[b.colours.size-tailF.size+it]=cream}
        repeat(140){strand->val t=3.94*((strand*43%139)/139.0);val k=t.toInt().coerceAtMost(3);val u=t-k;val c=tc(t);val rd=radii[k]*(1-u)+radii[k+1]*u;val tg=(tc(t+.01)-tc(t-.01)).normalized();val sd=tg.cross(V3(0.0,0.0,1.0)).normalized();val up=sd.cross(tg);val a=2.399963229728653*strand;val ng=sd*cos(a)+up*sin(a);val r=c+ng*(rd*.99);val t2=r+ng*(.025+strand%3*.007)+tg*.025;b.tube(r,t2,.005,.0004,"tail$k",if(t>3.0)cream else rust,3)}

        val keys = mutableListOf<Keyframe3D>()
        val previewMesh = Mesh3D(b.vertices,b.faces)
        val previewModel = MeshModel3D(mesh = previewMesh, rig = Rig3D(bones,b.bindings))
        val feet = b.bindings.filter{it.weights.any{w->w.bone.endsWith("lower")}}.map{it.vertex}
        // Frames 1 to 73 step 3 give 25 keys; t repeats every 36 frames, so there are two jumps.
        for (frame in 1..73 step 3) {
            val t = ((frame-1)%36)/36.0
            // Half sine peaking at .82 when t = .5.
            val flight = if (t in .20..0.80) sin((t-.20)/.60*PI).coerceAtLeast(0.0)*.82 else 0.0
            val compression = if (t<.20) sin(t/.20*PI)*.14 else if (t>.80) sin((t-.80)/.20*PI)*.12 else 0.0
            val legFold = sin(2*PI*t)
            val poses = mutableListOf<BonePose3D>()
            // Upper legs rotate by opposite-signed multiples of legFold, so fore and hind swing
            // against each other; lower legs fold one way through abs.
            listOf("fore" to 24,"hind" to -29).forEach { (name, degrees) ->
                listOf("L","R").forEach { suffix ->
                    val part = name+suffix
                    poses += BonePose3D(part, Transform3D(rotation=V3(0.0,0.0,legFold*degrees)))
                    poses += BonePose3D(part+"lower", Transform3D(rotation=V3(0.0,0.0,abs(legFold)*27.0)))
                }
            }
            poses += BonePose3D("head",Transform3D(rotation=V3(0.0,0.0,-legFold*7.0)))
            repeat(4){i->poses += BonePose3D("tail$i",Transform3D(rotation=V3(0.0,5.0*sin(2*PI*t+i*.4),legFold*7.0)))}
            val root = Transform3D(rotation=V3(0.0,0.0,legFold*4.0))
            // The pose is applied to a preview model to measure the feet before the root height is
            // chosen.
            val baseline = RigAnimation3D.deform(previewModel,Sample3D(root,poses))
            // Shift the root so the lowest foot vertex of this pose rests on y = -1.
            var lowest = baseline.vertices[feet.first()].y
            feet.drop(1).forEach{
                lowest = minOf(lowest, baseline.vertices[it].y)
            }
            // A root y of -1 - lowest + flight keeps the lowest foot at -1 on the ground; x sways
            // once over the 72 frames.
            keys += Keyframe3D(frame,Transform3D(V3(sin((frame-1)/72.0*2*PI)*.45,-1.0-lowest+flight,0.0),V3(0.0,0.0,legFold*4.0)),poses)
        }
        // The first key is copied to frame 73 so the loop closes exactly.
        keys[keys.lastIndex]=keys.first().copy(frame=73)
        val model=MeshModel3D(mesh=Mesh3D(b.vertices,b.faces),colour=rust,rig=Rig3D(bones,b.bindings),name="Fox jumping study 2",animation=Animation3D(1,73,24,keys=keys))
        model.mesh.checked()
        return RigAnimation3D.checked(model) to b.colours.toList()
    }

    private class Builder {
        val vertices = mutableListOf<V3>(); val faces = mutableListOf<List<Int>>()
        val bindings = mutableListOf<VertexBinding3D>(); val colours = mutableListOf<Long>()
        /**
         * Face indices are offset by the existing vertex count, with one colour per face and each
         * new vertex bound fully to one bone.
         */
        fun part(m:Mesh3D,bone:String,colour:Long){val base=vertices.size; vertices+=m.vertices; faces+=m.faces.map{it.map{i->i+base}}; repeat(m.faces.size){colours+=colour}; m.vertices.indices.forEach{bindings+=VertexBinding3D(base+it,listOf(BoneWeight3D(bone,1.0)))}}
        fun ell(c:V3,r:V3,bone:String,colour:Long,seg:Int=16,ring:Int=10){val s=MeshOps3D.sphere(seg,ring); part(s.copy(vertices=s.vertices.map{c+V3(it.x*r.x,it.y*r.y,it.z*r.z)}),bone,colour)}
        /**
         * Builds a capped n-sided frustum from a to bb; the helper axis switches to x when the
         * axis is near z, so the cross product stays usable.
         */
        fun tube(a:V3,bb:V3,ra:Double,rb:Double,bone:String,colour:Long,n:Int=12){ val ax=(bb-a).normalized(); val u=ax.cross(if(abs(ax.z)<.95)V3(0.0,0.0,1.0)else V3(1.0,0.0,0.0)).normalized(); val v=u.cross(ax); val vs=(0..1).flatMap{r->(0..<n).map{j->val t=2*PI*j/n; (if(r==0)a else bb)+(u*cos(t)+v*sin(t))*(if(r==0)ra else rb)}}; val fs=(0..<n).map{j->listOf(j,(j+1)%n,(j+1)%n+n,j+n)}+listOf((0..<n).toList().reversed(),(n..<2*n).toList()); part(Mesh3D(vs,fs),bone,colour) }
        fun ear(z:Double){val p=listOf(V3(1.00,.64,z-.16),V3(1.42,.63,z-.13),V3(1.15,1.04,z),V3(1.00,.64,z+.12),V3(1.42,.63,z+.13));part(Mesh3D(p,listOf(listOf(0,1,2),listOf(4,3,2),listOf(0,2,3),listOf(1,4,2),listOf(0,3,4,1))),"head",0xFFC86625L);part(Mesh3D(listOf(V3(1.39,.68,z-.07),V3(1.18,1.00,z),V3(1.39,.68,z+.07)),listOf(listOf(0,1,2))),"head",0xFFBD927AL)}
    }
}
