// Stand-in for Firebase core KTX (com.google.firebase:firebase-common-ktx): the Firebase object
// that the KTX extension properties (auth, analytics, remoteConfig) hang on.
package com.google.firebase.ktx

object Firebase
