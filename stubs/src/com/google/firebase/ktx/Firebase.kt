// Stand-in for the Firebase Kotlin entry point: the receiver of the firestore and crashlytics extensions.
package com.google.firebase.ktx

object Firebase
