package app.ui

/** The codes under which activity results are handed on (ForwardingCallback's kinds). */
object ActivityResultCode {
    /** The app lock's settings screens: the permissions are asked for again. */
    const val PRIVACY_REQUEST_CODE = 9
}
