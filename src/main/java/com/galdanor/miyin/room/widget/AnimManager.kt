/*
 * Turns room animation requests keyed by user uid into calls on small view interfaces (halo, line,
 * face, tag, bubble) that the caller implements. Each draw method takes the target view and a
 * PointProvider, and sometimes a SizeProvider. It looks up screen positions by uid through
 * resolvePoint, returns early when required text or objects are empty or null, and passes the rest
 * to the view. The class keeps no state of its own, so its methods can be called in any order, and
 * sInstance gives one shared instance.
 */
package com.galdanor.miyin.room.widget

import android.graphics.Point
import android.text.TextUtils
import com.galdanor.lib_business.face.vo.FaceResultVo
import com.galdanor.lib_business.face.vo.FaceVo

/**
 * 动画管理
 */
class AnimManager {

    interface HaloView {
        fun drawHalo(point: Point, level: Int, size: Int, randomColor: Boolean = false)
    }

    interface PointProvider {
        fun pointFor(uid: Long): Point?
    }

    interface SizeProvider {
        fun sizeFor(uid: Long): Int?
    }

    /**
     * Two overloads: the first draws with a color string, the second with an image string and a
     * count; to is nullable, and the line methods pass null when the target uid has no position.
     */
    interface LineView {
        fun drawLine(
            from: Point,
            to: Point?,
            color: String,
            repeat: Boolean
        )

        fun drawLine(
            from: Point,
            to: Point?,
            img: String,
            count: Int,
            repeat: Boolean
        )
    }

    interface FaceView {
        fun drawFace(point: Point, result: FaceResultVo, face: FaceVo)
    }

    interface TagView {
        fun drawTag(
            name: String,
            nobleLevel: Int,
            badge: String?,
            giftTag: String?,
            remindTag: String?
        )
    }

    interface BubbleView {
        fun showBubble(
            image: String,
            showMedal: Boolean,
            name: String?,
            giftName: String?,
            msg: String?,
            desc: String?,
            type: Int
        )
    }

    /**
     * Draws one halo for uid 0 at level 100 with randomColor on; nothing is drawn when either the
     * point or the size for uid 0 is missing.
     */
    fun drawHalo(
        view: HaloView,
        provider: PointProvider,
        size: SizeProvider
    ) {
        val point = provider.pointFor(0) ?: return
        val haloSize = size.sizeFor(0) ?: return
        view.drawHalo(point, 100, haloSize, true)
    }

    fun drawHalos(
        view: HaloView,
        provider: PointProvider,
        size: SizeProvider,
        pairs: MutableList<Pair<Int, Int>>
    ) {
        // Each pair is (uid, level); the returns inside this inline forEach leave drawHalos
        // itself, so pairs [(5,1),(7,2),(9,3)] with no point for 7 draw only uid 5.
        pairs.indices.forEach {
            val from = resolvePoint(provider, pairs[it].first.toLong()) ?: return
            val haloSize = size.sizeFor(pairs[it].first.toLong()) ?: return
            view.drawHalo(from, pairs[it].second, haloSize)
        }
    }


    fun drawLine(
        view: LineView,
        provider: PointProvider,
        from: Long,
        to: Long,
        color: String?,
        repeat: Boolean
    ) {
        if (TextUtils.isEmpty(color)) return
        // The sender uses force = false, so a missing position falls back to the default point and
        // the !! below cannot fail; the receiver may stay null and is passed on as null.
        val fromPoint = resolvePoint(provider, from, false)
        val toPoint = resolvePoint(provider, to)
        view.drawLine(fromPoint!!, toPoint, color!!, repeat)
    }

    fun drawLines(
        view: LineView,
        provider: PointProvider,
        from: Long,
        receiverUids: List<Long>,
        color: String?,
        repeat: Boolean
    ) {
        if (TextUtils.isEmpty(color)) return
        // One line per receiver, all from the same sender point; an empty list draws nothing.
        receiverUids.forEach {
            val fromPoint = resolvePoint(provider, from, false)
            val toPoint = resolvePoint(provider, it)
            view.drawLine(fromPoint!!, toPoint, color!!, repeat)
        }
    }

    fun drawFace(
        view: FaceView,
        provider: PointProvider,
        effectuser: Long?,
        resultVo: FaceResultVo?,
        faceVo: FaceVo?
    ) {
        if (faceVo == null || resultVo == null || effectuser == null) return
        // Unlike line senders, the face anchor has no default point, so an unknown uid draws
        // nothing.
        val point = resolvePoint(provider, effectuser) ?: return
        view.drawFace(
            point = point,
            result = resultVo,
            face = faceVo
        )
    }

    /**
     * Returns the provider's point for uid; when there is none, it returns Point(200, 200) if
     * force is false and null otherwise.
     */
    private fun resolvePoint(
        pointProvider: PointProvider,
        uid: Long,
        force: Boolean = true
    ): Point? {
        var point = pointProvider.pointFor(uid)
        if (point == null && !force) {
            point = Point(200, 200) //取不到位置时使用默认点
        }
        return point
    }

    fun drawTag(
        view: TagView,
        provider: PointProvider,
        noblemedal: String?,
        userbadge: String?,
        marqueetag: String?,
        nick: String?,
        noble: Int,
        showbadge: Boolean
    ) {
        // Together with the next check, only a non-empty nick with noble of 99 or more reaches the
        // view; 0, negatives and 1 to 98 all return early.
        if (TextUtils.isEmpty(nick) || noble <= 0) return
        if (noble < 99) return
        // Arguments go by position: noblemedal becomes badge, userbadge becomes giftTag and
        // marqueetag becomes remindTag.
        view.drawTag(nick!!, noble, noblemedal, userbadge, marqueetag)
    }

    fun drawLineStyled(
        view: LineView,
        provider: PointProvider,
        from: Long,
        to: Long,
        color: String?,
        repeatCount: Int,
        isStyled: Boolean
    ) {
        // Because color is a String, the call below resolves to the image overload, so color
        // arrives as img and repeatCount as count; a count of zero or less draws nothing.
        if (TextUtils.isEmpty(color) || repeatCount <= 0) return
        val fromPoint = resolvePoint(provider, from, false)
        val toPoint = resolvePoint(provider, to)
        view.drawLine(fromPoint!!, toPoint, color!!, repeatCount, isStyled)
    }

    fun drawLinesStyled(
        view: LineView,
        provider: PointProvider,
        from: Long,
        receiverUids: List<Long>,
        color: String?,
        repeatCount: Int,
        isStyled: Boolean
    ) {
        // Same as drawLineStyled, once for each uid in receiverUids.
        if (TextUtils.isEmpty(color) || repeatCount <= 0) return
        receiverUids.forEach {
            val fromPoint = resolvePoint(provider, from, false)
            val toPoint = resolvePoint(provider, it)
            view.drawLine(fromPoint!!, toPoint, color!!, repeatCount, isStyled)
        }
    }

    fun showBubble(
        view: BubbleView,
        image: String? = null,
        showMedal: Boolean,
        name: String? = null,
        giftName: String? = null,
        msg: String? = null,
        desc: String? = null,
        type: Int = 0
    ) {
        // The image is the only required value; every other text may be null and is passed through
        // as it is.
        if (TextUtils.isEmpty(image)) return
        view.showBubble(image!!, showMedal, name, giftName, msg, desc, type)
    }

    companion object {
        /**
         * Built on first access by Kotlin's default synchronized lazy, so all callers share one
         * instance.
         */
        val sInstance: AnimManager by lazy {
            AnimManager()
        }
    }
}
