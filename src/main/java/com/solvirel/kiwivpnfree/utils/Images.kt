package com.solvirel.kiwivpnfree.utils

import android.graphics.BitmapFactory
import android.widget.ImageView

object Images {

    /**
     * Shows the asset image "<name>.png": a flag by locale, or a latency bar such as "ic_latency_3".
     */
    fun loadFromAsset(imageView: ImageView, name: String) {
        imageView.context.assets.open("$name.png").use {
            imageView.setImageBitmap(BitmapFactory.decodeStream(it))
        }
    }
}
