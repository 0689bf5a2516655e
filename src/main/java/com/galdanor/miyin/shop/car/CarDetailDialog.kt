/*
 * Shows one car's details in a dialog. The car arrives as a parcelable under the "data" argument,
 * which newInstance writes and onCreate reads, so the dialog must be built through newInstance.
 * onViewCreated sets the buy button from the in-use flag and the status, wires the close and buy
 * clicks, and starts an SVGA animation fetched from the car's effect URL. A buy click reports a
 * statistics event, hands the car to the listener given to setListener, and then dismisses.
 */
package com.galdanor.miyin.shop.car

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.velrovo.utilscore.log.LogUtils
import com.baidu.mobstat.StatService
import com.galdanor.lib_business.car.vo.CarVo
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.dialog.BaseDialogFragment
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import kotlinx.android.synthetic.main.dialog_car_detail.*
import kotlinx.android.synthetic.main.dialog_car_detail.view.*
import java.net.URL

class CarDetailDialog : BaseDialogFragment() {

    private lateinit var carVo: CarVo
    /**
     * Stays null until setListener is called; without it a buy click only dismisses, with no
     * statistics event and no onBuy call.
     */
    private var listener: OnCarBuyListener? = null

    private lateinit var svgaParser: SVGAParser

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        carVo = arguments.getParcelable("data")
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.setCanceledOnTouchOutside(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return inflater?.inflate(R.layout.dialog_car_detail, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The in-use flag is checked before status, so a car with using == 1 shows the renew label
        // even when it is off shelf. A status outside the three cases keeps the layout's own text
        // and visibility.
        if (carVo.using == 1.toByte()) {
            btn_car_buy.text = getString(R.string.renew_car)

        } else when (carVo.status) {
            CarVo.STATUS_OFF_SHELF -> {
                btn_car_buy.visibility = View.GONE
            }
            CarVo.STATUS_OUT_OF_DATE -> {
                btn_car_buy.text = getString(R.string.buy)
            }
            CarVo.STATUS_USER_CAN_USE -> {
                btn_car_buy.text = getString(R.string.renew_car)
            }
        }

        // Created here, before the parse call further down uses it.
        svgaParser = SVGAParser(activity)

        iv_car_close.setOnClickListener {
            dismissAllowingStateLoss()
        }
        btn_car_buy.setOnClickListener {
            listener?.run {
                val map = HashMap<String, String>(4)
                map["name"] = carVo.name
                map["gold"] = carVo.price.toString()
                map["carId"] = carVo.carId.toString()
                // This rule is stricter than the label rule: using 1 with an out-of-date status
                // shows the renew label but reports "false".
                map["isRenew"] = if (carVo.using == 1.toByte() && carVo.status == CarVo.STATUS_USER_CAN_USE) {
                    "true"
                } else {
                    "false"
                }
                StatService.onEvent(activity, "car_detail_buy", "car_detail_buy", 1, map)

                onBuy(carVo)
            }

            // Runs whether or not a listener is set, so every buy click closes the dialog.
            dismissAllowingStateLoss()
        }

        // Parsing reports back through callbacks. The try only catches what is thrown at once,
        // such as a MalformedURLException from an effect string that is not a URL, and parse
        // errors only log a warning.
        view?.iv_car_svga.let { svgaImage ->
            try {
                svgaParser.parse(URL(carVo.effect), object : SVGAParser.ParseCompletion {
                    override fun onComplete(videoItem: SVGAVideoEntity) {
                        val drawable = SVGADrawable(videoItem)
                        // Null-safe calls: if the view or its image is missing, the animation is
                        // not shown.
                        svgaImage?.setImageDrawable(drawable)
                        svgaImage?.startAnimation()
                    }

                    override fun onError() {
                        LogUtils.logWarning("svga 播放异常:${carVo.effect}")
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * The listener is held only in this field and not in the arguments, so a dialog rebuilt by the
     * system has no listener until this is called again.
     */
    fun setListener(listener: OnCarBuyListener) {
        this.listener = listener
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        val TAG = CarDetailDialog::class.java.simpleName

        fun newInstance(carVo: CarVo): CarDetailDialog {
            val fragment = CarDetailDialog()

            val bundle =
                Bundle()
            bundle.putParcelable("data", carVo)
            fragment.arguments = bundle

            return fragment
        }
    }

    interface OnCarBuyListener {
        fun onBuy(carVo: CarVo)
    }
}
