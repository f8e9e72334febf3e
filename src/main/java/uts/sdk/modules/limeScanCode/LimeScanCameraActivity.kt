/*
 * Runs a full-screen barcode scanner. It builds its view tree in code, binds a back-camera preview
 * and a frame analyzer to its own lifecycle, and decodes either camera frames or a picked gallery
 * image through BarcodeScannerUtil. A chosen code is reported through the success callback in
 * scanCodeOptions. Camera frames go from the analyzer executor into processBarcodeFromImage, which
 * copies and converts each frame, decodes it, maps code centers into preview coordinates and
 * places tappable markers. The isDecodingInProgress and isCameraActive flags gate that path. The
 * activity is its own LifecycleOwner, and its lifecycle callbacks move the registry so that
 * CameraX opens and closes the camera in step.
 */
package uts.sdk.modules.limeScancode

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Vibrator
import android.provider.MediaStore
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.google.common.util.concurrent.ListenableFuture

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.setTimeout

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import uts.sdk.modules.limeScanCode.R

/**
 * Native barcode scanner activity for Android
 * Handles camera operations, image analysis, and UI interactions
 */
internal class LimeScanCameraActivity : Activity(), LifecycleOwner {
    // Layout components and state variables
    private var imagePreviewView: ImageView? = null
    /**
     * Overlay for the tappable markers. It is added last of the three layers in the preview area,
     * so markers draw above both the picked image and the camera layer.
     */
    private var resultMarkerContainer: RelativeLayout? = null
    /**
     * Holds the ImageView for a picked gallery image. That layer sits beneath the camera layer in
     * the preview area.
     */
    private var imagePreviewContainer: RelativeLayout? = null
    private var cameraPreviewView: PreviewView? = null
    /**
     * The inner camera layer that wraps the PreviewView, not the outer preview area built under
     * the same local name in initializeUIComponents. onActivityResult sets it to GONE so the
     * picked image below shows, and startCameraPreview makes it visible again.
     */
    private var cameraPreviewContainer: RelativeLayout? = null
    /**
     * Markers currently attached to resultMarkerContainer, kept so that clearResultMarkers can
     * detach exactly these views.
     */
    private var scanResultMarkers: UTSArray<RelativeLayout> = UTSArray<RelativeLayout>()
    
    // Preview dimensions
    var previewAreaWidth:Number = 0
    /**
     * Size in pixels of the preview area, written by the layout listener in
     * initializeUIComponents. The analyzer reports it as its default target resolution. Both
     * values stay 0 until the first layout pass.
     */
    var previewAreaHeight: Number = 0
    /**
     * Uri of the last picked image. While it is non-null, onResume leaves the camera off.
     * startCameraPreview sets it back to null.
     */
    private var selectedImageUri: Uri? = null;

    // State flags
    private var isDecodingInProgress = false
    /**
     * True only from a successful bind in startCameraPreview until the next stopCameraPreview.
     * While it is false, camera frames are closed unread and torch requests are ignored.
     */
    private var isCameraActive = false
    /**
     * Set just before the photo picker opens and cleared in onActivityResult. onResume skips the
     * camera restart while it is true.
     */
    private var hasImageSelected = false
    /**
     * Torch state that decides the flashlight icon. toggleFlashlight writes it only when a camera
     * is bound and active.
     */
    private var isFlashlightEnabled = false
    /**
     * Texts already delivered from camera frames. A repeated single code is not reported again
     * until the continuous-mode timer replaces this list.
     */
    private var temporaryScanResults: UTSArray<kotlin.String> = UTSArray<kotlin.String>()

    // Camera components
    private var cameraInstance: Camera? = null
    /**
     * Set only after a bind succeeds. stopCameraPreview uses it to unbind every use case.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var cameraPreview: Preview? = null
    /**
     * Rebuilt by each startCameraPreview. stopCameraPreview and releaseCameraResources clear its
     * analyzer.
     */
    private var imageAnalyzer: ImageAnalysis? = null
    /**
     * A new single-thread executor for each camera start. The analyzer runs on it, so
     * processBarcodeFromImage runs off the main thread, one frame at a time.
     */
    private var cameraAnalysisExecutor: ExecutorService? = null

    // Service access
    private val appContext: Context? = UTSAndroid.getAppContext() as Context
    /**
     * Looked up once per activity instance through the application context. provideFeedback reads
     * it.
     */
    private val vibratorService: Vibrator = appContext!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    // Audio playback
    private var audioFeedbackPlayer: MediaPlayer? = null

    /**
     * Play scan success sound.
     * Uses on-demand loading: player is created and released on pause/destroy.
     * Gracefully fails if the resource is missing or playback is otherwise broken.
     */
    private fun playSuccessSound() {
        try {
            // The player is created lazily on the first success and reused after that.
            // releaseAudioResources nulls it, so the next call here builds a fresh one.
            if (audioFeedbackPlayer == null) {
                audioFeedbackPlayer = MediaPlayer()
                audioFeedbackPlayer!!.apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    // Raw resources are opened as a descriptor with an offset and a length into
                    // the package. MediaPlayer no longer needs the descriptor once setDataSource
                    // returns, so it is closed right away.
                    val assetFd = appContext!!.resources.openRawResourceFd(R.raw.scan_audio)
                    setDataSource(assetFd.fileDescriptor, assetFd.startOffset, assetFd.length)
                    assetFd.close()
                    // Rewinds after each play so the next start begins at the start of the sound.
                    setOnCompletionListener { mp -> mp.seekTo(0) }
                    // prepare() blocks whichever thread called playSuccessSound until the player
                    // is ready.
                    prepare()
                }
            }
            // A sound still playing is rewound, so a quick second scan restarts it rather than
            // being skipped.
            if (audioFeedbackPlayer!!.isPlaying) {
                audioFeedbackPlayer!!.seekTo(0)
            }
            audioFeedbackPlayer!!.start()
        } catch (e: Throwable) {
            // Any failure, a missing resource included, is only logged, and the scan flow goes on.
            console.log("playSuccessSound error", e)
        }
    }

    /** Release audio player. Safe to call multiple times. */
    private fun releaseAudioResources() {
        try {
            audioFeedbackPlayer?.release()
            // With the field nulled, a repeated call does nothing, and playSuccessSound builds a
            // new player after a pause.
            audioFeedbackPlayer = null
        } catch (_: Throwable) {
        }
    }

    /**
     * bindToLifecycle watches this registry. The callbacks below move it through CREATED, STARTED,
     * RESUMED and DESTROYED, which is how CameraX learns when to open and close the camera.
     */
    private var lifecycleRegistry: LifecycleRegistry? = LifecycleRegistry(this)
    
    init {
        // Marks the registry CREATED at construction so getLifecycle reports a valid state even
        // before onCreate.
        lifecycleRegistry!!.markState(Lifecycle.State.CREATED)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate swaps in a fresh registry, so observers added to the one built at construction
        // are dropped. Camera binding happens from onResume or later, so it observes this one.
        this.lifecycleRegistry = LifecycleRegistry(this)
        this.lifecycleRegistry!!.markState(Lifecycle.State.CREATED)
        // Runs before any content view is set, because requestWindowFeature is rejected once
        // content has been added. initializeUIComponents calls setContentView later.
        hideSystemUI()
    }

    /**
     * Clear image preview and reset UI elements
     */
    fun clearImagePreview() {
        clearResultMarkers()
        // Image-mode callers set isCameraActive to false first, so the old picture is dropped.
        // While the camera runs, only the markers are removed.
        if (isCameraActive === false) {
            imagePreviewView!!.setImageDrawable(null)
        }
    }

    /**
     * Initialize camera components and start scanning
     */
    fun initializeCamera () {
        // Builds the view tree on first use, or after closeScanner or releaseCameraResources has
        // nulled one of these fields. onResume always calls releaseCameraResources before
        // initializeCamera, so each restart from onResume rebuilds the views and calls
        // setContentView again.
        if (rootContainerView == null || cameraPreviewView == null ) {
            rootContainerView = null
            initializeUIComponents()
        }
        this.startCameraPreview()
    }

    /**
     * Stop scanning, remove markers and close the scanner
     */
    fun closeScanner() {
        // Unbinds the camera and clears the analyzer before finish(). The null rootContainerView
        // makes a later initializeCamera rebuild the views.
        stopCameraPreview()
        clearResultMarkers()
        rootContainerView = null
        finish()
    }

    /**
     * Initialize UI components and event handlers
     */
    private fun initializeUIComponents() {

            // Set up root container with touch handling
            rootContainerView = RelativeLayout(appContext!!)
            rootContainerView!!.setBackgroundColor(0xFF000000.toInt())
            rootContainerView!!.setLayoutParams(LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            ))
            // A child that handles a touch gets it first. Any touch no child consumes stops at the
            // root instead of reaching a window behind it.
            rootContainerView!!.setOnTouchListener(object: View.OnTouchListener {

                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        // Consume the event so it does not propagate
                        return true
                    }
                })

            // Create vertical layout container
            val verticalLayout = LinearLayout(appContext!!)
            verticalLayout.setOrientation(LinearLayout.VERTICAL)
            verticalLayout.setBackgroundColor(0x00000000)
            verticalLayout.setLayoutParams(LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            ))

            // Create content layout with weight
            val contentLayout = LinearLayout(appContext!!)
            contentLayout.setOrientation(LinearLayout.VERTICAL)
            val contentParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            // A height of 0 with weight 1 makes the content layout take all the vertical space its
            // parent has left.
            contentParams.weight = 1.0f
            contentParams.height = 0
            contentLayout.setLayoutParams(contentParams)

            // Camera preview container
            val cameraPreviewContainer = RelativeLayout(appContext!!)
            cameraPreviewContainer.setLayoutParams(LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            ))

            /**
             * Tracks the size of the preview area
             */
            class LayoutChangeHandler(private val activity: LimeScanCameraActivity) : View.OnLayoutChangeListener {

                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Runs after each layout pass of the preview area. The sizes are pixel
                    // differences: left 0 and right 1080 give a width of 1080.
                    activity.previewAreaWidth = (right - left)
                    activity.previewAreaHeight = (bottom - top)
                }
            }

            cameraPreviewContainer.addOnLayoutChangeListener(LayoutChangeHandler(this))

            // Initialize result marker container
            val markerContainerParams = RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            markerContainerParams.topMargin = 0
            markerContainerParams.leftMargin = 0
            // Fills the preview area with zero margins, so marker margins are measured from the
            // preview area's top-left corner.
            resultMarkerContainer = RelativeLayout(appContext!!)
            resultMarkerContainer!!.setLayoutParams(markerContainerParams)

            // Image preview setup
            val rawImageContainer = RelativeLayout(appContext!!)
            rawImageContainer.setLayoutParams(RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            ))
            imagePreviewView = ImageView(appContext!!)
            // CENTER_INSIDE shows the whole picked image, scaling it down but never up. calcPoint
            // receives this view when markers are placed for a picked image.
            imagePreviewView!!.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
            imagePreviewView!!.setLayoutParams(LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            ))
            rawImageContainer.addView(imagePreviewView!!)
            imagePreviewView!!.setImageDrawable(null)

            // Camera view setup
            val cameraContainer = RelativeLayout(appContext!!)
            cameraContainer.setLayoutParams(RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            ))
            cameraPreviewView = PreviewView(appContext!!)
            // FILL_CENTER fills the view and crops the overflow, so part of each camera frame can
            // fall outside the screen. getCorrectionMatrix receives this view when frame points
            // are mapped for markers.
            cameraPreviewView!!.setScaleType(PreviewView.ScaleType.FILL_CENTER)
            cameraPreviewView!!.setLayoutParams(LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            ))
            cameraContainer.addView(cameraPreviewView!!)
            this.cameraPreviewContainer = cameraContainer

            // Assemble camera preview container
            imagePreviewContainer = rawImageContainer
            // Child order sets drawing order: the picked image at the bottom, the camera layer
            // over it, then the markers. The scan line is added last and draws above them all.
            cameraPreviewContainer.addView(rawImageContainer)
            cameraPreviewContainer.addView(cameraContainer)
            cameraPreviewContainer.addView(resultMarkerContainer!!)

            // Configure control bar
            val controlPanelParams = RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Each fixed size in this layout passes through px2dp before use; here it sets the
            // control bar height.
            controlPanelParams.height = px2dp(100).toInt()
            // The control bar is pinned to the bottom of the root, over the preview.
            controlPanelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

            val controlPanel = LinearLayout(appContext!!);
            controlPanel.setOrientation(LinearLayout.HORIZONTAL)
            controlPanel.setLayoutParams(controlPanelParams)
            // Create control buttons
            val activity = this;
            // The button is hidden when isCameraOnlyMode is set, and the click handler checks the
            // flag again.
            val photoSelectButton = ButtonView(appContext!!).setIcon(R.drawable.photo).setVisible(!isCameraOnlyMode).setOnClickListener {
                if(!isCameraOnlyMode){
                    // Only after permission is granted does the handler stop the camera, set
                    // hasImageSelected and open the system picker with request code 1.
                    // onActivityResult handles the result without checking that code.
                    BarcodeScannerUtil.checkPermissions("photo").then { isGranted ->
                        if(isGranted){
                            activity.stopCameraPreview()
                            activity.hasImageSelected = true
                            val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                            activity.startActivityForResult(photoPickerIntent, 1)
                        }
                    }
                }
            }.build()

            // The click lambda below is created before its builder exists, so it reaches the
            // builder through this var, assigned right after.
            var flashlightToggleBtn: ButtonView? = null;
            val flashlightToggleButton = ButtonView(appContext!!).setIcon(
                    if (isFlashlightEnabled) {
                        R.drawable.light_open
                        } else {
                            R.drawable.light_close
                        }
                    ).setWeight(1).setIconSize(56).setCircleColor("#00FFFFFF").setOnClickListener {
                // The flag is flipped first and then passed on. When a camera is bound,
                // toggleFlashlight writes the same value back and switches the torch.
                activity.isFlashlightEnabled = !activity.isFlashlightEnabled
                activity.toggleFlashlight(activity.isFlashlightEnabled)
                if (flashlightToggleBtn != null) {
                    try {
                        // The icon is swapped to match the new flag; a failure to reach the icon
                        // view is ignored.
                        flashlightToggleBtn?.getIconView()?.setImageResource(if (activity.isFlashlightEnabled) {R.drawable.light_open} else { R.drawable.light_close})
                    } catch (_: Throwable) {
                    }
                }
            }
            flashlightToggleBtn = flashlightToggleButton
            val flashlightToggleLayout = flashlightToggleButton.build()
            // Returns from image mode to camera mode. startCameraPreview tears down any current
            // session first.
            val cameraToggleButton = ButtonView(appContext!!).setIcon(R.drawable.scan).setVisible(!isCameraOnlyMode).setOnClickListener {
                activity.startCameraPreview()
            }.build()

            // These three are added left to right: photo picker, flashlight, camera.
            controlPanel.addView(photoSelectButton)
            controlPanel.addView(flashlightToggleLayout)
            controlPanel.addView(cameraToggleButton)

            contentLayout.addView(cameraPreviewContainer)
            verticalLayout.addView(contentLayout)

            val closeContainerParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // The close icon sits 30 from the top and 16 from the left, each passed through px2dp.
            closeContainerParams.topMargin = px2dp(30).toInt()
            closeContainerParams.leftMargin = px2dp(16).toInt()
            val closeContainer = RelativeLayout(appContext!!)
            closeContainer.setLayoutParams(closeContainerParams)
            
            val closeIcon = ImageView(appContext!!)
            closeIcon.setImageResource(R.drawable.close)
            closeIcon.setColorFilter(0xFFFFFFFF.toInt())
            val closeIconParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            closeIconParams.width = px2dp(28).toInt()
            closeIconParams.height = px2dp(28).toInt()
            closeIcon.setLayoutParams(closeIconParams)
            closeIcon.setPadding(0, 0, 0, 0)
            closeIcon.setContentDescription("close")
            class CloseButtonListener(private val activity: LimeScanCameraActivity) : View.OnTouchListener {
                    // Reacts to the first touch event it gets, which is the press itself, and
                    // consumes it.
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        activity.closeScanner()
                        return true
                    }
                }
            closeIcon.setOnTouchListener(CloseButtonListener(this))
            
            closeContainer.addView(closeIcon)
            val scanLineImage = ImageView(appContext!!)

            // createScanLineLayoutListener receives the scan line view and the preview area, and
            // is called on each layout of that area.
            cameraPreviewContainer.addOnLayoutChangeListener(
                createScanLineLayoutListener(scanLineImage, cameraPreviewContainer)
            )

            cameraPreviewContainer.addView(scanLineImage)
            // The later children draw over the earlier ones, so the close button and the control
            // bar appear over the preview.
            rootContainerView!!.addView(verticalLayout)
            rootContainerView!!.addView(closeContainer)
            rootContainerView!!.addView(controlPanel)
            
            setContentView(rootContainerView!!)
        }

    /**
     * Starts the camera preview and barcode scanning
     */
    private fun startCameraPreview() {
        
        // Skips obtaining a provider and binding once the activity is destroyed.
        if (isDestroyed()) {
            return
        }

        // Any earlier session is torn down first, so a second call replaces the session instead of
        // adding one.
        stopCameraPreview()
        clearResultMarkers()

        // Returns a future. The binding task below waits for it and runs on the main thread once
        // the future completes.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(appContext!!)
        // The container is shown again after image mode hid it. The picked image is dropped, so
        // that onResume restarts the camera after a pause.
        this.cameraPreviewContainer!!.setVisibility(View.VISIBLE);
        this.selectedImageUri = null
        
        class CameraInitializationTask(
            private val scannerActivity: LimeScanCameraActivity,
            private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
            private val lifecycleOwner: LimeScanCameraActivity
        ) : Runnable {
            override fun run() {
                // Checked again because the provider can become ready after the activity is gone.
                if (scannerActivity.isDestroyed()) {
                    return
                }
                
                try {
                    // get() does not block here, because this listener only runs after the future
                    // has completed. A failed future throws and lands in the catch.
                    val cameraProvider = cameraProviderFuture.get()
                    val previewView = scannerActivity.cameraPreviewView!!
                    val cameraSelector = CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .build()

                    val previewUseCase = Preview.Builder().build()
                    previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider())

                    // STRATEGY_KEEP_ONLY_LATEST drops frames that arrive while one is still being
                    // analyzed, so a slow decode does not build up a queue.
                    scannerActivity.imageAnalyzer = ImageAnalysis.Builder()
                        .setTargetResolution(Size(800, 800))
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()

                    scannerActivity.cameraAnalysisExecutor = Executors.newSingleThreadExecutor()
                    scannerActivity.imageAnalyzer!!.setAnalyzer(scannerActivity.cameraAnalysisExecutor!!, object : ImageAnalysis.Analyzer {
                        override fun analyze(imageProxy: ImageProxy) {
                            scannerActivity.processBarcodeFromImage(imageProxy)
                        }
                        // Reports the preview area's size, which is 0 by 0 before the first
                        // layout.
                        override fun getDefaultTargetResolution(): Size {
                            return Size(scannerActivity.previewAreaWidth.toInt(), scannerActivity.previewAreaHeight.toInt())
                        }
                    })

                    // Bound to this activity's registry, so CameraX runs these use cases only
                    // while the registry is at least STARTED.
                    val camera = cameraProvider.bindToLifecycle(
                        lifecycleOwner,
                        cameraSelector,
                        previewUseCase,
                        scannerActivity.imageAnalyzer!!
                    )

                    // These fields are written only after a successful bind. If binding throws,
                    // isCameraActive stays false and every frame is dropped.
                    scannerActivity.cameraInstance = camera
                    scannerActivity.cameraPreview = previewUseCase
                    scannerActivity.cameraProvider = cameraProvider
                    // Clears a busy flag that an earlier multi-code result may have left set, so
                    // the new session decodes frames again.
                    scannerActivity.isDecodingInProgress = false
                    scannerActivity.isCameraActive = true;
                } catch (e: Throwable) {
                    console.error("Camera initialization failed", e)
                }
            }
        }

        cameraProviderFuture.addListener(
            CameraInitializationTask(this, cameraProviderFuture, this),
            ContextCompat.getMainExecutor(appContext!!)
        )
    }

    /**
     * Stops the camera preview and releases resources
     */
    fun stopCameraPreview() {
        try {
            // The torch is turned off first, while cameraInstance and isCameraActive still let
            // toggleFlashlight reach the camera.
            toggleFlashlight(false)
            try {
                // The analyzer and executor steps are guarded separately, so an error in either
                // still lets the unbind below run.
                this.imageAnalyzer?.clearAnalyzer()
            } catch (_: Throwable) {
            }
            try {
                this.cameraAnalysisExecutor?.shutdown()
            } catch (_: Throwable) {
            }
            // The provider and camera fields stay set here. Only releaseCameraResources nulls
            // them.
            this.cameraProvider?.unbindAll()
            this.cameraPreview?.setSurfaceProvider(null)
            this.isCameraActive = false;
        } catch (e: Throwable) {
            console.error("stopCameraPreview error", e)
        }
    }

    /** Remove all result markers from the UI */
    fun clearResultMarkers() {
        // removeView ignores a view that is no longer a child. The list is emptied afterwards.
        var index: Number = 0
        while (index.compareTo(scanResultMarkers.length) < 0) {
            val container = this.resultMarkerContainer
            if (container != null) {
                container.removeView(scanResultMarkers.get(index))
            }
            index = index.inc()
        }
        // A new empty array replaces the old one once every listed view has been detached.
        scanResultMarkers = UTSArray<RelativeLayout>()
    }

    /** Create and display interactive markers for scan results */
    fun displayScanResultMarkers(photoResult: LimeScanCodePhotoResult) {

        val markerSizePx = 100
        val markerCornerRadiusPx = 100
        // Half of markerSizePx. Subtracting it from a code's center places the marker so that the
        // center is in the middle of it.
        val markerHalfSizePx = 50
        var index: Number = 0
        while (index.compareTo(photoResult.bounds.length) < 0) {
            val bound = photoResult.bounds.get(index)
            
            val markerParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            
            // Center the marker on the detected code
            markerParams.topMargin = (bound.centerY - markerHalfSizePx).toInt()
            // For a code centered at (300, 500), the marker gets a top margin of 450 and a left
            // margin of 250.
            markerParams.leftMargin = (bound.centerX - markerHalfSizePx).toInt()
            
            val markerContainer = RelativeLayout(appContext!!)
            markerContainer.setLayoutParams(markerParams)
            
            // text, scanType and bounds are parallel arrays, and the same index picks matching
            // entries from each.
            val markerText = photoResult.text.get(index)
            val markerType = photoResult.scanType.get(index)

            val markerLayout = DotView(appContext!!).setSize(markerSizePx, markerSizePx)
                .setCornerRadius(markerCornerRadiusPx)
                .setBackgroundColor("#21d429")
                .setBorder(12, "#ffffff", false).setOnClick {

                    try {
                        // The success callback is posted to the main dispatcher, and the close or
                        // reset below runs without waiting for it.
                        UTSAndroid.getDispatcher("main").async(fun(_: Any?){
                            val successCallback = scanCodeOptions?.success
                            if (successCallback != null) {
                                successCallback(LimeScanCodeSuccess(markerText, markerType))
                            }
                        }, null)
                        // In single-shot mode the scanner closes. In continuous mode the markers
                        // are cleared and the busy flag is reset, so camera frames are decoded
                        // again.
                        if (!isContinuousMode) {
                            this.closeScanner()
                        } else {
                            this.clearResultMarkers()
                            this.isDecodingInProgress = false
                        }
                    } catch (e: Throwable) {
                        console.error("Marker click handler error", e)
                    }
                    
                }.getNativeView()

            // Pulses between full and 70% size around a pivot at 70% of the marker's own width and
            // height. Each half-cycle takes 600 ms and reverses, repeating forever.
            val scaleAnim = ScaleAnimation(
                1.0f, 0.7f,
                1.0f, 0.7f,
                Animation.RELATIVE_TO_SELF, 0.7f,
                Animation.RELATIVE_TO_SELF, 0.7f
            )
            scaleAnim.duration = 600
            scaleAnim.repeatMode = Animation.REVERSE
            scaleAnim.repeatCount = Animation.INFINITE
            markerLayout.startAnimation(scaleAnim)

            markerContainer.addView(markerLayout)
            // Recorded in the list and attached to the overlay together, which lets
            // clearResultMarkers remove it later.
            this.scanResultMarkers.push(markerContainer)
            this.resultMarkerContainer!!.addView(markerContainer)
            index = index.inc()
        }
        
    }

    /**
     * Process camera frames for barcode detection
     * @param imageProxy Captured camera frame
     */
    fun processBarcodeFromImage(imageProxy: ImageProxy) {
        val imageFrame = imageProxy.image
        
        // A frame is closed and skipped while a decode is pending, when it carries no image, or
        // once the camera is stopped. An unclosed frame would stop CameraX from delivering new
        // ones.
        if (this.isDecodingInProgress || imageFrame == null || this.isCameraActive === false) {
            imageProxy.close()
            return
        }

        // Set before the asynchronous decode starts. The handler clears it again for an empty or
        // null result, a repeated single code and a failure. A new single code in continuous mode
        // clears it later by timer.
        this.isDecodingInProgress = true

        val frameWidth = imageFrame.width
        val frameHeight = imageFrame.height
        // Copies of the three planes go to YUV420888ToNV21Copy together with the Y row stride and
        // the second plane's row and pixel strides. The copies are needed because imageProxy is
        // closed at the end of this method while the decode may still run.
        val robustFrameData = YUV420888ToNV21Copy(copyImagePlane(imageFrame.planes[0]!!), copyImagePlane(imageFrame.planes[1]!!), copyImagePlane(imageFrame.planes[2]!!), frameWidth, frameHeight, imageFrame.planes[0]!!.rowStride, imageFrame.planes[1]!!.rowStride, imageFrame.planes[1]!!.pixelStride);
        val thisRef = this
        // The decode is asynchronous: the then handler runs later, after this method has returned.
        BarcodeScannerUtil.decodeFromByteArray(robustFrameData, frameWidth, frameHeight, 0).then { ret: LimeScanCodePhotoResult? ->
            if (ret != null) {
                // mapPoints rewrites each center in place through the matrix built for this frame
                // and the preview view. displayScanResultMarkers then uses the rewritten values as
                // margins.
                val correctionMatrix = getCorrectionMatrix(imageProxy, cameraPreviewView!!)

                if (ret.text.length.compareTo(0) > 0) {
                    var index2: Number = 0
                    while (index2.compareTo(ret.bounds.length) < 0) {
                        val bound = ret.bounds.get(index2)
                        val imageArray = floatArrayOf(bound.centerX.toFloat(), bound.centerY.toFloat())
                        correctionMatrix.mapPoints(imageArray)
                        bound.centerX = imageArray[0]
                        bound.centerY = imageArray[1]
                        index2 = index2.inc()
                    }
                    if (ret.text.length.compareTo(0) > 0) {
                        // The sound plays for any non-empty result, including one with several
                        // codes.
                        thisRef.provideFeedback()
                    }
                    thisRef.displayScanResultMarkers(ret)
                    // In single-shot mode the camera stops as soon as any code is found.
                    if (!isContinuousMode) {
                        thisRef.stopCameraPreview()
                    }
                    // Only a single code is delivered automatically. With several codes the busy
                    // flag stays set, so no further frame is decoded until startCameraPreview or,
                    // in continuous mode, a tap on a marker resets it; the user chooses through the
                    // markers.
                    if (numberEquals(ret.text.length, 1)) {
                        val text = ret.text.get(0)
                        // A text already delivered since the last reset is not reported again. The
                        // busy flag is cleared so the next frame gets decoded.
                        val isExist = thisRef.temporaryScanResults.includes(text)
                        if (!isExist) {
                            thisRef.temporaryScanResults.push(text);
                            UTSAndroid.getDispatcher("main").async(fun(_: Any?){
                                val successCallback = scanCodeOptions?.success;
                                if (successCallback != null) {
                                    successCallback(LimeScanCodeSuccess(text, ret.scanType.get(0)))
                                }
                            }, null);
                            if (!isContinuousMode) {
                                thisRef.closeScanner()
                            } else {
                                // After continuousInterval, the busy flag, the delivered-text list
                                // and the markers are reset together, so the same code can be
                                // reported again at most once per interval.
                                setTimeout(fun(){
                                    thisRef.isDecodingInProgress = false
                                    thisRef.temporaryScanResults = UTSArray<kotlin.String>()
                                    thisRef.clearResultMarkers()
                                }, continuousInterval)
                            }
                        } else {
                            thisRef.isDecodingInProgress = false
                        }
                    }
                } else {
                    thisRef.isDecodingInProgress = false
                }
            } else {
                thisRef.isDecodingInProgress = false
            }
        }.`catch`(fun(){
            thisRef.isDecodingInProgress = false
        })

        // Released as soon as the plane copies exist, so CameraX can deliver the next frame while
        // decoding goes on.
        imageProxy.close()
    }

    /**
     * Toggle camera flashlight
     * @param enableTorch Whether to enable the flashlight
     */
    fun toggleFlashlight(enableTorch: Boolean) {
        val currentCameraInstance = this.cameraInstance
        // Does nothing unless a camera is bound and active, so the flag changes only when the
        // request reaches the camera.
        if (currentCameraInstance != null && this.isCameraActive === true) {
            this.isFlashlightEnabled = enableTorch
            val cameraControl = currentCameraInstance.getCameraControl()
            cameraControl.enableTorch(enableTorch)
        }
    }

    /** Play scan success sound. */
    fun provideFeedback() {
        // Called from the camera decode handler and from the gallery result whenever at least one
        // code is found.
        playSuccessSound();
        vibratorService.hasVibrator()
    }

    /**
     * Hide title and status bar for a fullscreen scanner
     */
    fun hideSystemUI() {
        // onCreate calls this before any view exists, which requestWindowFeature needs.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Show system bars
     */
    fun showSystemUI() {
        // Clears the flag set by hideSystemUI. onDestroy calls it inside a try.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Handle result from image picker
     * @param requestCode The conversation id between request and result.
     * @param resultCode The result code
     * @param intent The result for the conversation.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        
        // Handle successful image selection

        if (resultCode === RESULT_OK && intent != null && intent.getData()!=null) {
            
            // A successful pick with data is handled in this branch; the else branch handles every
            // other result.
            val selectedImageUri = intent.getData()!!
            // Hides the camera layer so the picked image beneath it is visible.
            this.cameraPreviewContainer!!.setVisibility(View.GONE)
            // Keeping the Uri stops the onResume that follows this callback from restarting the
            // camera.
            this.selectedImageUri = selectedImageUri
            this.hasImageSelected = false
            val activity = this;

            BarcodeScannerUtil.decodeFromUri(this.selectedImageUri!!, fun(photoResult: LimeScanCodePhotoResult){
                // isCameraActive is cleared first, so clearImagePreview also drops the previous
                // picture and late camera frames are ignored.
                activity.isCameraActive = false
                activity.clearImagePreview()
                activity.imagePreviewView!!.setImageURI(selectedImageUri)
                // Process image for barcode detection

                if (activity.cameraPreviewView != null && activity.imagePreviewView != null) {
                    getCorrectionMatrixByimgUri(activity.imagePreviewView!!, activity.cameraPreviewView!!, 90)
                    if (photoResult.text.length.compareTo(0) > 0) {
                        activity.provideFeedback()
                    }
                    var index: Number = 0
                    while (index.compareTo(photoResult.bounds.length) < 0) {
                        val bound = photoResult.bounds.get(index)
                        // calcPoint receives the image view, the preview view and each center. The
                        // returned x and y replace the center in place before the markers are
                        // drawn.
                        calcPoint(activity.imagePreviewView!!, activity.cameraPreviewView!!, bound.centerX, bound.centerY, 0).let {
                            bound.centerX = it.x
                            bound.centerY = it.y
                        }
                        index = index.inc()
                    }
                    activity.displayScanResultMarkers(photoResult)
                    // Exactly one code is delivered at once and the scanner closes. With several
                    // codes the markers stay, and tapping one delivers it.
                    if (numberEquals(photoResult.text.length, 1)) {
                        UTSAndroid.getDispatcher("main").async(fun(_: Any?){
                            val successCallback = scanCodeOptions?.success;
                            if (successCallback != null) {
                                successCallback(LimeScanCodeSuccess(photoResult.text.get(0), photoResult.scanType.get(0)));

                            }
                        }, null); 
                        activity.closeScanner()
                    }
                } else {
                    console.log("LimeScanCameraActivity: Gallery result view may have been released");
                }
                return;
            })
        } else {
            // A cancelled pick, or one without data, only clears the flag. onResume then restarts
            // the camera unless an earlier pick left selectedImageUri set.
            this.hasImageSelected = false
        }
    }

    /**
     * Lifecycle callback when activity starts
     */
    override fun onStart() {
        super.onStart()
        // STARTED lets CameraX open the camera for use cases already bound to this owner.
        this.lifecycleRegistry!!.markState(Lifecycle.State.STARTED)
    }

    /**
     * Lifecycle callback when activity is destroyed
     */
    override fun onDestroy() {
        try {
            // Marking DESTROYED makes CameraX drop the use cases bound to this owner. The explicit
            // release below then clears the fields.
            lifecycleRegistry?.markState(Lifecycle.State.DESTROYED)
        } catch (_: Throwable) {
        }
        this.releaseCameraResources()
        super.onDestroy()
        this.releaseAudioResources()
        
        // Clears the fullscreen flag. Errors from a finishing window are ignored.
        try { this.showSystemUI() } catch (_: Throwable) {}
        console.log("LimeScanCameraActivity: Scanner destroyed")
    }

    /** Release all camera-related resources */
    private fun releaseCameraResources() {
        try {
            // Each of these four steps is guarded on its own, so one failure does not stop the
            // rest.
            try { this.imageAnalyzer?.clearAnalyzer() } catch (_: Throwable) {}
            try { this.cameraAnalysisExecutor?.shutdown() } catch (_: Throwable) {}
            try { this.cameraProvider?.unbindAll() } catch (_: Throwable) {}
            try { this.cameraPreview?.setSurfaceProvider(null) } catch (_: Throwable) {}
      
            this.cameraProvider = null
            this.cameraInstance = null
            this.cameraPreview = null
            this.imageAnalyzer = null
            this.cameraAnalysisExecutor = null
            // Nulling the view makes the next initializeCamera rebuild the whole UI.
            this.cameraPreviewView = null // Clear cameraPreviewView

        } catch (e: Throwable) {
            console.error("Camera resource release error", e)
        }
    }

    /**
     * Lifecycle callback when activity stops
     * Moves the lifecycle back to CREATED and stops the camera preview
     */
    override fun onStop() {
        try {
            // Going back to CREATED makes CameraX stop the camera while the activity is not
            // visible.
            this.lifecycleRegistry!!.markState(Lifecycle.State.CREATED)
        } catch (_: Throwable) {
        }
        this.stopCameraPreview()
        super.onStop()
        console.log("LimeScanCameraActivity: Scanner paused")
    }

    /**
     * Lifecycle callback when activity pauses
     */
    override fun onPause() {
        super.onPause()
        try {
            // The registry moves to CREATED at pause already, so the camera closes as soon as
            // another activity, such as the photo picker, comes to the front.
            this.lifecycleRegistry!!.markState(Lifecycle.State.CREATED)
        } catch (_: Throwable) {
        }
        console.log("LimeScanCameraActivity: Scanner paused")
        // Audio is freed on every pause, and playSuccessSound rebuilds it on the next success.
        this.releaseAudioResources()
        this.stopCameraPreview();
    }

    /**
     * Lifecycle callback when activity resumes
     */
    override fun onResume() {
        super.onResume()
        // RESUMED is marked before initializeCamera, so the new binding becomes active as soon as
        // it completes.
        this.lifecycleRegistry!!.markState(Lifecycle.State.RESUMED)
        console.log("LimeScanCameraActivity: Scanner resumed", this.hasImageSelected)

        // Restart camera if returning without image selection
        if (this.selectedImageUri==null && this.hasImageSelected ==false) {
            console.log("LimeScanCameraActivity: Restarting camera")
            // releaseCameraResources nulls cameraPreviewView, which makes initializeCamera rebuild
            // the views. stopCameraPreview then finds nothing left to unbind. In image mode this
            // block is skipped, and the picture and markers stay.
            this.releaseCameraResources()
            this.stopCameraPreview()
            this.initializeCamera()
        }
    }

    /**
     * Implement LifecycleOwner interface
     */
    public override fun getLifecycle(): Lifecycle {
        // Returns the registry set in onCreate, or the one built at construction if onCreate has
        // not run yet.
        return this.lifecycleRegistry!!
    }
}
