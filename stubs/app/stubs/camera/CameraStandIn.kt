package stubs.camera

/**
 * Stands in for the device camera and its barcode detector. A run or a test puts a code in front
 * of the camera with putInFront; the detector reads it for as long as it stays there. With nothing
 * in front, the detector reads nothing.
 */
object CameraStandIn {

    @Volatile
    private var codeInFront: String? = null

    fun putInFront(code: String) {
        codeInFront = code
    }

    fun takeAway() {
        codeInFront = null
    }

    /**
     * The value the barcode detector reads now, or null when nothing is in front of the camera.
     */
    fun detect(): String? = codeInFront
}
