/*
 * Shows a camera preview inside an AbsoluteLayout and saves still pictures to a file for the
 * Runtime class, reporting results through its static completion callbacks. The caller sets the
 * view box with setViewBounds and may pick a camera with changeFacing before calling startPreview.
 * Starting opens the camera, picks preview and picture sizes against the display size, letterboxes
 * the view and begins the preview. startPreview and stopPreview each work on a new thread holding
 * the static lock, so opening and releasing do not overlap. takePicture runs autofocus, and the
 * picture callback then writes a JPEG to savePath, rotated when in portrait.
 */
package com.galsanix.vividruntime.launcher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.AbsoluteLayout;

import com.norratro.utils.android.RuntimeLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * The open camera, or null when none is open. The worker threads set and clear it under lock,
     * but takePicture reads it without the lock.
     */
    Camera camera;
    /**
     * Handler to which the preview thread posts its layout change.
     */
    Handler handler;
    /**
     * The last threads started by startPreview and stopPreview. While either is alive, takePicture
     * and the autofocus callback refuse to capture.
     */
    Thread previewThread = null;
    Thread stopThread = null;
    /**
     * Layout params that the preview thread resizes and then hands to the handler to apply.
     */
    AbsoluteLayout.LayoutParams layoutParams;

    /**
     * The view box set by setViewBounds. viewWidth and viewHeight stay -1 until it is called.
     */
    int offsetX = 0;
    int offsetY = 0;
    int viewWidth = -1;
    int viewHeight = -1;
    /**
     * Sizes chosen by the last startPreview, 0 before then.
     */
    int previewWidth = 0;
    int previewHeight = 0;
    int pictureWidth = 0;
    int pictureHeight = 0;

    /**
     * Set when takePicture starts autofocus, and cleared after the picture is written, on stop, or
     * on a failed start.
     */
    boolean takingPicture = false;
    /**
     * Static, so start and stop are serialized across every CameraPreview instance.
     */
    static Object lock = new Object();

    /**
     * Index given to Camera.open on API 9 and up. changeFacing writes it and the next openCamera
     * reads it.
     */
    int cameraId = 0;

    /**
     * Configuration orientation read at construction. It stays 0 if reading fails, so isPortrait
     * is then false.
     */
    private int orientation;

    /**
     * Picks a supported picture size. Among sizes at least base_width by base_height it takes the
     * one with the smallest height; if none is that large, it takes the tallest smaller size. For
     * example, with base 1280x720 and sizes 1920x1080, 1280x720 and 640x480 it picks 1280x720, and
     * with base 2560x1440 it picks 1920x1080. An empty list gives (0,0).
     */
    static Point chooseSize(Camera.Parameters parameters, int base_width, int base_height) {
        int wMin = 0, hMin = 0;
        int otherW = 0, otherH = 0;
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            RuntimeLog.logDebug("getPictureSize support picture w:" + size.width + " h:" + size.height);
            if (size.width >= base_width && size.height >= base_height) {
                // A zero hMin means no candidate yet. The strict comparison keeps the first of
                // several sizes with equal height.
                if (hMin == 0 || hMin > size.height) {
                    wMin = size.width;
                    hMin = size.height;
                }
            } else {
                if (otherH == 0 || otherH < size.height) {
                    otherW = size.width;
                    otherH = size.height;
                }
            }
        }
        Point pic;
        if (wMin != 0 || hMin != 0) {
            pic = new Point(wMin, hMin);
        } else {
            pic = new Point(otherW, otherH);
        }
        return pic;
    }

    public CameraPreview(Context context, Handler h) {
        super(context);
        handler = h;
        getHolder().addCallback(this);
        // The push-buffer surface type is what older Android versions need for a camera preview.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        try {
            orientation = context.getResources().getConfiguration().orientation;
        } catch (Exception e) {
        }
    }

    public static boolean hasCamera(Context context) {
        // True if either a back or a front camera feature is reported.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    // Returns 0 when a camera with the given facing exists, -2 otherwise.
    public static int checkFacingAvailable(int facing) {
        int result = 0;
        // Below API 9 cameras cannot be listed, so only the back-facing camera is assumed to
        // exist.
        if (android.os.Build.VERSION.SDK_INT >= 9) {
            int cameraCount = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            boolean match = false;
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == facing) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                result = -2;
            }
        } else {
            if (facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
                result = -2;
            }
        }
        return result;
    }

    /**
     * Opens the camera chosen by cameraId (the default camera below API 9) and attaches this
     * view's surface to it. It returns false, with camera null, if opening throws. If attaching
     * the surface fails, that is ignored and the method still returns true.
     */
    final boolean openCamera() {
        boolean res = false;
        try {
            if (android.os.Build.VERSION.SDK_INT < 9) {
                camera = Camera.open();
            } else {
                camera = Camera.open(cameraId);
            }
        } catch (Exception e) {
            if (camera != null) {
                camera.release();
            }
            camera = null;
        }
        if (camera != null) {
            try {
                camera.setPreviewDisplay(getHolder());
            } catch (Exception e) {
            }
            res = true;
        }
        return res;
    }

    final boolean isPortrait() {
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Runs the whole start sequence on a new thread under lock and returns 0 at once. The real
     * result comes later through Runtime.CameraStartPreviewCompletionCallback: -1 if opening fails
     * or anything throws, -2 if no usable size is found, 0 on success.
     */
    public final int startPreview() {
        previewThread = new Thread(new Runnable() {
            public final void run() {
                synchronized (lock) {
                    try {
                        RuntimeLog.logDebug("startPreview start");
                        boolean cameraSetFlag = openCamera();
                        if (!cameraSetFlag) {
                            RuntimeLog.logDebug("startPreview set camera error");
                            if (camera != null) {
                                camera.stopPreview();
                                camera.release();
                                camera = null;
                            }
                            takingPicture = false;
                            Runtime.CameraStartPreviewCompletionCallback(-1);
                        } else {
                            int resError = 0;

                            Point preview = null;
                            Point pic = null;

                            // The display size, width then height, is the target the chosen sizes
                            // must cover.
                            int[] disp_size = GameInfo.getInstance().getDisplaySize();
                            int base_width = disp_size[0];
                            int base_height = disp_size[1];

                            Camera.Parameters params = camera.getParameters();

                            boolean porrait = isPortrait();

                            // In portrait the supported sizes are compared against the display's
                            // sides swapped, and the preview is turned 90 degrees: through a
                            // parameter below API 8, through setDisplayOrientation from API 8.
                            if (porrait) {
                                base_width = disp_size[1];
                                base_height = disp_size[0];
                                if (android.os.Build.VERSION.SDK_INT < 8) {
                                    params.set("orientation", "portrait");
                                } else {
                                    camera.setDisplayOrientation(90);
                                }
                            }

                            // Same choice rule as chooseSize, applied to the supported preview
                            // sizes.
                            int wMin = 0, hMin = 0;
                            int otherW = 0, otherH = 0;
                            for (Camera.Size size : params.getSupportedPreviewSizes()) {
                                RuntimeLog.logDebug("getPreviewSize support view w:" + size.width + " h:" + size.height);
                                if (size.width >= base_width && size.height >= base_height) {
                                    if (hMin == 0 || hMin > size.height) {
                                        wMin = size.width;
                                        hMin = size.height;
                                    }
                                } else {
                                    if (otherH == 0 || otherH < size.height) {
                                        otherW = size.width;
                                        otherH = size.height;
                                    }
                                }
                            }
                            if (wMin != 0 || hMin != 0) {
                                preview = new Point(wMin, hMin);
                            } else {
                                preview = new Point(otherW, otherH);
                            }

                            pic = chooseSize(params, base_width, base_height);

                            previewWidth = preview.x;
                            previewHeight = preview.y;
                            pictureWidth = pic.x;
                            pictureHeight = pic.y;
                            RuntimeLog.logDebug("startPreview select preview w:" + previewWidth + " h:" + previewHeight);
                            RuntimeLog.logDebug("startPreview select picture w:" + pictureWidth + " h:" + pictureHeight);
                            // A zero side means the list had no entry. Both sizes must be valid
                            // before setParameters is called; otherwise the result is -2.
                            if (previewWidth > 0 && previewHeight > 0) {
                                params.setPreviewSize(previewWidth, previewHeight);
                                if (pictureWidth > 0 && pictureHeight > 0) {
                                    params.setPictureSize(pictureWidth, pictureHeight);
                                    camera.setParameters(params);
                                } else {
                                    RuntimeLog.logDebug("startPreview not support picture size");
                                    resError = -2;
                                }
                            } else {
                                RuntimeLog.logDebug("startPreview not support preview size");
                                resError = -2;
                            }
                            if (resError != 0) {
                                RuntimeLog.logDebug("startPreview set preview error");
                                if (camera != null) {
                                    camera.stopPreview();
                                    camera.release();
                                    camera = null;
                                }
                                takingPicture = false;
                                Runtime.CameraStartPreviewCompletionCallback(resError);
                            } else {
                                // Fits the preview's aspect ratio inside the view box, swapping
                                // the preview's sides first in portrait. For example, a 640x480
                                // preview in portrait gives w=480 and h=640; with a 1080x1920 box,
                                // 480*1920 > 1080*640, so vh = 640*1080/480 = 1440 and the box
                                // becomes 1080x1440.
                                int w = previewWidth;
                                int h = previewHeight;
                                if (porrait) {
                                    w = previewHeight;
                                    h = previewWidth;
                                }
                                int vw = viewWidth;
                                int vh = viewHeight;
                                // Cross-multiplying compares w/h with vw/vh without dividing. A
                                // wider preview shrinks the height; a taller one shrinks the
                                // width.
                                if (w * vh > vw * h) {
                                    vh = h * vw / w;
                                } else if (w * vh < vw * h) {
                                    vw = w * vh / h;
                                }

                                // The cast needs this view to sit in an AbsoluteLayout. A
                                // ClassCastException here reaches the catch below, which reports
                                // -1.
                                layoutParams = (AbsoluteLayout.LayoutParams) getLayoutParams();

                                layoutParams.width = vw;
                                layoutParams.height = vh;
                                // Centres the fitted box in the original one. In the example
                                // above, y = offsetY + (1920-1440)/2 = offsetY + 240.
                                layoutParams.x = offsetX + (viewWidth - vw) / 2;
                                layoutParams.y = offsetY + (viewHeight - vh) / 2;

                                // The params are applied on the handler's thread, because Android
                                // only lets a view be changed from the thread that created it.
                                handler.post(new Runnable() {
                                    public final void run() {
                                        setLayoutParams(layoutParams);
                                    }
                                });

                                RuntimeLog.logVerbose("CameraView setLayout x:" + layoutParams.x + " y:" + layoutParams.y + " w:" + vw + " h:" + vh);
                                camera.startPreview();
                                Runtime.CameraStartPreviewCompletionCallback(0);
                                RuntimeLog.logDebug("startPreview success");
                            }
                        }
                    } catch (Exception e) {
                        RuntimeLog.logErrorWithThrowable("startPreview thread error", e);
                        Runtime.CameraStartPreviewCompletionCallback(-1);
                    }
                }
            }
        });
        previewThread.start();
        return 0;
    }


    public final int stopPreview() {
        // Stop runs on stopThread. takePicture and the focus callback refuse to capture while
        // it is alive.
        stopThread = new Thread(new Runnable() {
            public final void run() {
                synchronized (lock) {
                    RuntimeLog.logDebug("stopPreview start");
                    // camera may already be null after a failed start. Releasing it makes the
                    // device free for the next openCamera.
                    if (camera != null) {
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                    }
                    takingPicture = false;

                    RuntimeLog.logDebug("stopPreview end");
                }
            }
        });
        stopThread.start();
        return 0;
    }

    /**
     * Stores in cameraId the index of the first camera with the given facing and returns 0. If
     * none matches it returns -2 and leaves cameraId unchanged. Below API 9 only back-facing is
     * accepted, mapped to index 0. The choice takes effect at the next startPreview.
     */
    public final int changeFacing(int facing) {
        int resError = 0;
        RuntimeLog.logDebug("changeFacing :" + facing);
        if (android.os.Build.VERSION.SDK_INT >= 9) {
            int cameraCount = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            boolean match = false;
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == facing) {
                    RuntimeLog.logDebug("changeFacing set cameraId:" + i);
                    cameraId = i;
                    match = true;
                    break;
                }
            }
            if (!match) {
                RuntimeLog.logDebug("changeFacing fail");
                resError = -2;
            }
        } else {
            if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                RuntimeLog.logDebug("changeFacing set cameraId:0");
                cameraId = 0;
            } else {
                RuntimeLog.logDebug("changeFacing fail");
                resError = -2;
            }
        }
        return resError;
    }

    /**
     * Only records the box. The next startPreview uses it; a running preview is not resized.
     */
    public final int setViewBounds(int x, int y, int w, int h) {
        offsetX = x;
        offsetY = y;
        viewWidth = w;
        viewHeight = h;
        return 0;
    }

    /**
     * Runs when autofocus ends, whether or not it succeeded. It takes the picture unless a start
     * or stop thread began in the meantime.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        public final void onAutoFocus(boolean success, Camera camera) {
            RuntimeLog.logDebug("onAutoFocus:" + success);
            if (previewThread != null && previewThread.isAlive()) {
                RuntimeLog.logDebug("takePicture start access error");
                return;
            }
            if (stopThread != null && stopThread.isAlive()) {
                RuntimeLog.logDebug("takePicture stop access error");
                return;
            }
            // pictureCallback goes in the JPEG slot, so it receives compressed bytes. The outer
            // camera field is used here, not the parameter.
            CameraPreview.this.camera.takePicture(null, null, pictureCallback);
        }

    };

    /**
     * Returns -1 and does nothing if no camera is open, a start or stop thread is running, or a
     * capture is already pending. Otherwise it records the path, marks the capture busy and starts
     * autofocus. The saved file is signalled later by CameraShotCompletionCallback, which carries
     * no status.
     */
    public final int takePicture(String path) {
        int resError = 0;
        if (camera == null) {
            RuntimeLog.logDebug("takePicture camera not init");
            resError = -1;
        } else if (previewThread != null && previewThread.isAlive()) {
            RuntimeLog.logDebug("takePicture start access error");
            resError = -1;
        } else if (stopThread != null && stopThread.isAlive()) {
            RuntimeLog.logDebug("takePicture stop access error");
            resError = -1;
        } else if (takingPicture) {
            RuntimeLog.logDebug("takePicture take now error");
            resError = -1;
        } else {
            savePath = path;
            takingPicture = true;

            camera.autoFocus(autoFocusCallback);
        }
        return resError;
    }

    String savePath = null;

    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        public final void onPictureTaken(byte[] imageData, Camera camera) {
            RuntimeLog.logDebug("onPictureTaken");
            String dir = "";
            String fileName = "";
            // Splits at the last slash: "a/b/c.jpg" gives dir "a/b/" and name "c.jpg". A path with
            // no slash leaves dir empty.
            int pos = savePath.lastIndexOf("/");
            if (pos == -1) {
                fileName = savePath;
            } else {
                dir = savePath.substring(0, pos + 1);
                fileName = savePath.substring(pos + 1);
            }
            // The result of mkdirs is not checked. A directory that still cannot be opened makes
            // the FileOutputStream throw into the catch below.
            if (!new File(dir).isDirectory()) {
                new File(dir).mkdirs();
            }
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(dir + fileName);
                Bitmap bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                // The camera delivers landscape frames, so in portrait they are redrawn into a
                // bitmap with width and height swapped.
                if (isPortrait()) {
                    try {
                        if (android.os.Build.VERSION.SDK_INT >= 9) {
                            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                            Camera.getCameraInfo(cameraId, cameraInfo);
                            RuntimeLog.logDebug("orientation:" + cameraInfo.orientation);
                            // Sensors at 270 degrees, and front cameras reporting 0, are rotated
                            // 270 degrees and then mirrored horizontally. The draw offset of
                            // -width moves the rotated image back inside the new height-by-width
                            // canvas.
                            if (cameraInfo.orientation == 270 ||
                                    (cameraInfo.orientation == 0 && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                                Bitmap rotatedBmp = Bitmap.createBitmap(bmp.getHeight(), bmp.getWidth(), Bitmap.Config.RGB_565);
                                Canvas canvas = new Canvas(rotatedBmp);
                                canvas.rotate(270, 0, 0);
                                canvas.drawBitmap(bmp, -bmp.getWidth(), 0, null);
                                android.graphics.Matrix mirror = new android.graphics.Matrix();
                                mirror.preScale(-1, 1);
                                bmp = Bitmap.createBitmap(rotatedBmp, 0, 0, rotatedBmp.getWidth(), rotatedBmp.getHeight(), mirror, false);
                            } else {
                                // Other sensors are rotated 90 degrees. The offset of -height
                                // moves the image back inside the canvas.
                                Bitmap rotatedBmp = Bitmap.createBitmap(bmp.getHeight(), bmp.getWidth(), Bitmap.Config.RGB_565);
                                Canvas canvas = new Canvas(rotatedBmp);
                                canvas.rotate(90, 0, 0);
                                canvas.drawBitmap(bmp, 0, -bmp.getHeight(), null);
                                bmp = rotatedBmp;
                            }
                        } else {
                            // Below API 9 there is no camera info, so a 90-degree turn is used.
                            Bitmap rotatedBmp = Bitmap.createBitmap(bmp.getHeight(), bmp.getWidth(), Bitmap.Config.RGB_565);
                            Canvas canvas = new Canvas(rotatedBmp);
                            canvas.rotate(90, 0, 0);
                            canvas.drawBitmap(bmp, 0, -bmp.getHeight(), null);
                            bmp = rotatedBmp;
                        }
                    } catch (Exception e) {
                    }
                }
                // The possibly rotated bitmap is re-encoded as JPEG at quality 100. If rotation
                // threw, the unrotated bitmap is saved.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();
            } catch (Exception e) {
                RuntimeLog.logErrorWithThrowable("onPictureTaken error:" + e, e);
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Runs whether or not the file was written. Only afterwards is takingPicture cleared
            // and autofocus cancelled on the callback's camera.
            Runtime.CameraShotCompletionCallback();
            takingPicture = false;
            camera.cancelAutoFocus();
        }

    };

    /**
     * The surface callbacks only log; the surface is attached to the camera in openCamera.
     */
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        RuntimeLog.logDebug("surfaceChanged format w:" + width + " h:" + height);
    }

    public final void surfaceCreated(SurfaceHolder holder) {
        RuntimeLog.logDebug("surfaceCreated");
    }

    public final void surfaceDestroyed(SurfaceHolder holder) {
        RuntimeLog.logDebug("surfaceDestroyed");
    }

}
