/*
 * Stand-in for the DfuListener of Realsil's prebuilt Bee1 DFU library (not available here): what a
 * DfuController reports to the app.
 */
package dfu;

public interface DfuListener {
    /** true with the controller once it is ready; false when it goes away. */
    void onStatusChanged(boolean status, DfuController dfuController);

    /** One of the DfuController.PROCESS_* states. */
    void onProcessStateChanged(int state);

    /** Percent of the image the device acknowledged. */
    void onProgressChanged(int progress);

    /** The image was sent; the value is the merge-file section written (0 for a plain image). */
    void onSuccess(int result);

    /** One of the DfuController.ERROR_* codes. */
    void onError(int errorCode);
}
