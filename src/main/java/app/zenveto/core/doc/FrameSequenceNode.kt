package app.zenveto.core.doc

import app.zenveto.core.geom.Transform
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 프레임 시퀀스 레이어 — 순서 있는 정지 프레임의 재생 묶음.
 *
 * 자식 노드는 각 프레임의 content 에 들어 있다.
 */
@Serializable
@SerialName("frames")
data class FrameSequenceNode(
    override val id: String,
    override val name: String,
    /** 재생 순서대로의 프레임 목록. */
    val frames: List<Frame>,
    /** 초당 프레임 수. */
    val fps: Double = 12.0,
    /** 재생 시작 (타임라인 μs). */
    val startUs: Long = 0L,
    /** 재생 방식. */
    val playback: Playback = Playback.Loop,
    /** 재생 시작(startUs) 전에도 프레임을 보일지 여부. */
    val showBeforeStart: Boolean = false,
    /** 재생이 끝난 뒤 마지막 프레임을 유지할지 여부. */
    val holdLastFrame: Boolean = true,
    override val transform: Transform = Transform.IDENTITY,
    override val visible: Boolean = true,
    override val locked: Boolean = false,
    override val opacity: Double = 1.0,
) : SceneNode() {

    /**
     * Replaces only the shared base fields; id, frames and playback settings are kept.
     */
    override fun withBase(
        transform: Transform,
        name: String,
        visible: Boolean,
        locked: Boolean,
        opacity: Double,
    ) = copy(name = name, transform = transform, visible = visible, locked = locked, opacity = opacity)

    /** 전체 프레임의 자식을 이어 붙인 목록. */
    override val children: List<SceneNode>
        get() = frames.flatMap { it.content }

    /**
     * Applies f to each frame's content separately, once per frame and in frame order, so frame
     * count, order and timing stay unchanged and no child moves to another frame. Frames with
     * empty content are also passed to f.
     */
    override fun mapChildLists(f: (List<SceneNode>) -> List<SceneNode>): FrameSequenceNode =
        copy(frames = frames.map { frame -> frame.copy(content = f(frame.content)) })
}
