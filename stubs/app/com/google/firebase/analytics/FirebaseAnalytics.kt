/* Stand-in for Firebase Analytics, which is not served here: the app only obtains it; nothing is sent. */
package com.google.firebase.analytics

class FirebaseAnalytics internal constructor()
