/*
 * Feeds FaceVo entries to an AdapterView, showing each as an icon loaded through MiYinGlide with
 * its CNName below, and passes taps on a row to the callback given at construction. getView reuses
 * recycled rows by keeping a FaceViewHolder in each view's tag.
 */
package com.galdanor.miyin.room.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.galdanor.lib_business.face.vo.FaceVo
import com.galdanor.miyin.R
import com.galdanor.miyin.base.MiYinGlide

/**
 * 表情适配器
 */
class FacePanelAdapter(
    private var context: Context,
    private val faceInfoList: List<FaceVo>,
    private var onFaceItemClickListener: (faceVo: FaceVo) -> Unit
) : BaseAdapter() {

    override fun getCount(): Int {
        return faceInfoList.size
    }

    override fun getItem(position: Int): Any {
        return faceInfoList[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var finalView: View
        var holder: FaceViewHolder

        // A null convertView means a fresh row: it is inflated and its holder cached in tag.
        // Otherwise the tag set at that earlier inflation is reused, so rows must come from this
        // method.
        if (convertView == null) {
            finalView = LayoutInflater.from(context).inflate(R.layout.item_face, parent, false)
            holder = FaceViewHolder(finalView)
            finalView.tag = holder
        } else {
            holder = convertView.tag as FaceViewHolder
            finalView = convertView
        }

        val faceVo = faceInfoList[position]

        // Set again on every call so a recycled row reports the face now at this position, not the
        // one it showed before.
        holder.faceLayout!!.setOnClickListener { onFaceItemClickListener(faceVo) }

        // 加载图片
        MiYinGlide.with(holder.faceImage)
            .load(faceVo.getFacePath(faceVo.iconImageIndex))
            .into(holder.faceImage)
        holder.faceName.text = faceVo.CNName

        return finalView
    }

    override fun getItemId(position: Int): Long {
        // The id is simply the position.
        return position.toLong()
    }

    /**
     * Looks up the three child views once per inflated row.
     */
    private inner class FaceViewHolder constructor(root: View) {
        val faceImage: ImageView
        val faceName: TextView
        val faceLayout: View?

        init {
            faceImage = root.findViewById<View>(R.id.face_image) as ImageView
            faceName = root.findViewById<View>(R.id.face_name) as TextView
            faceLayout = root.findViewById(R.id.face_layout)
        }

    }
}
