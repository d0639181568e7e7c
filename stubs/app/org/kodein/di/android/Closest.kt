/*
 * Stand-in for Kodein's Android framework (kodein-di-framework-android is not served here): an
 * activity's or a service's Kodein is the application's.
 */
package org.kodein.di.android

import android.content.Context
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware

fun Context.closestKodein(): Lazy<Kodein> = lazy { (applicationContext as KodeinAware).kodein }
