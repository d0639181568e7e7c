/*
 * Stand-in for Kodein's AndroidX framework (kodein-di-framework-android-x is not served here):
 * the module binds the Application as the Context, and a fragment's Kodein is the application's.
 */
package org.kodein.di.android.x

import android.app.Application
import android.content.Context
import androidx.fragment.app.Fragment
import org.kodein.di.Kodein
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance

fun androidXModule(app: Application) = Kodein.Module("androidXModule") {
    bind<Application>() with instance(app)
    bind<Context>() with instance(app)
}

fun Fragment.kodein(): Lazy<Kodein> = lazy { requireContext().closestKodein().value }
