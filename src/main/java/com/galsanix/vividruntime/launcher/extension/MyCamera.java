/*
 * Shows a camera preview inside an AbsoluteLayout handed in through SetLocalView() and controls
 * its bounds, facing, start, stop and still capture. setPreviewVisibility() sets the visible flag.
 * Most other operations need that flag, the background-camera requirement and a non-null layout,
 * and return -1 otherwise. Every CameraPreview and view-tree change is posted to handler, so
 * creation and removal of the preview happen on that handler's thread. pause() stops a running
 * preview and marks it pending, and focusChange(true) restarts it one second later.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.os.Handler;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.galsanix.vividruntime.app.RequirementsUtil;
import com.galsanix.vividruntime.launcher.CameraPreview;
import com.galsanix.vividruntime.launcher.GameInfo;
import com.norratro.utils.android.PackageUtils;
import com.norratro.utils.android.RuntimeLog;

public class MyCamera extends AbstractMyExtension {
    private final String cameraPermission = "android.permission.CAMERA";
    /**
     * Bound to the Looper of the thread that constructs this object; every preview and layout
     * change is posted here.
     */
    final Handler handler = new Handler();
    AbsoluteLayout cameraView = null;
    CameraPreview preview = null;
    private boolean visible = false;
    /**
     * Set by pause() when a preview existed, and cleared by focusChange(true) and stopPreview().
     */
    private boolean resumePending = false;
    int facing = 0;
    int previewX = 0;
    int previewY = 0;
    int previewWidth = -1; // fullscreen.
    int previewHeight = -1;
    

	public MyCamera(ExtensionManager owner) {
		super(owner);
        RuntimeLog.logVerbose("MyCamera create");
	}
	
    /**
     * Called each time the preview becomes visible, so facing and bounds from earlier calls are
     * reset to facing 0 and the full display.
     */
    private void initData() {
        facing = 0;
        previewX = 0;
        previewY = 0;

        int[] info = GameInfo.getInstance().getDisplaySize();

        previewWidth = info[0];
        previewHeight = info[1];
    }
    
	@Override
	public void SetLocalView(View view) {
		// Throws ClassCastException if the view is not an AbsoluteLayout.
		setCameraView((AbsoluteLayout) view);
	}

    /**
     * Only records the facing, which is applied when startPreview() next creates a preview; a
     * running preview keeps its camera. Returns -2 when checkFacingAvailable() reports nonzero.
     */
    public int changeFacing(int facing) {
        int ret = -1;
        RuntimeLog.logVerbose("changeFacing facing:" + facing);

        if (!visible) {
            RuntimeLog.logVerbose("changeFacing visibility error");
        } else if (!RequirementsUtil.getInstance()
                .isBackgroundCameraEnabled()) {
            RuntimeLog.logVerbose("changeFacing requirements error");
        } else if (cameraView != null) {
            if (CameraPreview.checkFacingAvailable(facing) != 0) {
                ret = -2;
                RuntimeLog.logVerbose("changeFacing support ng");
            } else {
                this.facing = facing;
                ret = 0;
                RuntimeLog.logVerbose("changeFacing support ok");
            }
        }
        return ret;
    }

    @Override
    public void focusChange(boolean hasFocus) {
        RuntimeLog.logVerbose("focusChange:" + hasFocus);
        // The restart runs 1000 ms later and its return value is ignored.
        if (hasFocus && resumePending) {
            // start preview at delayed execute.
            handler.postDelayed(new Runnable() {
                public final void run() {
                    startPreview();
                }
            }, 1000);
            resumePending = false;
        }

    }

    @Override
    public void pause() {
        RuntimeLog.logVerbose("pause");
        if (preview != null) {
            // stopPreview() clears resumePending, so the flag must be set after this call.
            stopPreview();
            // request startPreview at resumed.
            resumePending = true;
        }
    }

    public void setCameraView(AbsoluteLayout absoluteviewlayout) {
        RuntimeLog.logVerbose("setCameraView:" + absoluteviewlayout.toString());
        cameraView = absoluteviewlayout;
    }

    /**
     * A width or height of -1 means the full display at origin 0,0, e.g. (10, 20, -1, 300) gives a
     * full-screen preview at 0,0. Otherwise a negative origin or a non-positive size returns -1
     * with nothing changed. New bounds apply only when startPreview() next creates a preview.
     */
    public int setPreviewSize(int x, int y, int w, int h) {
        int ret = -1;
        RuntimeLog.logVerbose("setPreviewSize x:" + x +
                " y:" + y + " w:" + w + " h:" + h);

        if (!visible) {
            RuntimeLog.logVerbose("setPreviewSize visibility error");
        } else if (!RequirementsUtil.getInstance()
                .isBackgroundCameraEnabled()) {
            RuntimeLog.logVerbose("setPreviewSize requirements error");

        } else if (cameraView != null) {
            if (w == -1 || h == -1) {
                previewX = 0;
                previewY = 0;

                int[] info = GameInfo.getInstance().getDisplaySize();

                previewWidth = info[0];
                previewHeight = info[1];
            } else {
                if (x < 0 || y < 0 || w <= 0 || h <= 0) {
                    return ret;
                }
                previewX = x;
                previewY = y;
                previewWidth = w;
                previewHeight = h;
            }

            ret = 0;
        }
        return ret;
    }

    /**
     * 0 hides the preview; any other value shows it. Showing returns -1 without camera permission
     * and -2 without a camera.
     */
    public int setPreviewVisibility(int visibility) {
        int ret = -1;
        RuntimeLog.logVerbose("setVisibility visibility:" + visibility);

        if (!RequirementsUtil.getInstance()
                .isBackgroundCameraEnabled()) {
            RuntimeLog.logVerbose("setPreviewVisibility requirements error");

        } else if (cameraView != null) {
            if (visibility == 0) {
                // Called before visible is cleared because stopPreview() does nothing while
                // visible is false.
                stopPreview();
                visible = false;
                handler.post(new Runnable() {
                    public final void run() {
                        cameraView.setVisibility(View.GONE);
                    }
                });
                ret = 0;
            } else {
                if (PackageUtils.hasPermission(getContext(), getContext().getPackageName(), cameraPermission)) {
                    if (!CameraPreview.hasCamera(getContext())) {
                        ret = -2;
                    } else {
                        visible = true;
                        initData();
                        handler.post(new Runnable() {
                            public final void run() {
                                cameraView.setVisibility(View.VISIBLE);
                            }
                        });
                        ret = 0;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns 0 once the task is posted, even if a preview already exists; in that case the task
     * only logs.
     */
    public int startPreview() {
        int ret = -1;
        RuntimeLog.logVerbose("startPreview");

        if (!visible) {
            RuntimeLog.logVerbose("startPreview visibility error");
        } else if (!RequirementsUtil.getInstance()
                .isBackgroundCameraEnabled()) {
            RuntimeLog.logVerbose("startPreview requirements error");
        } else if (cameraView != null) {
            handler.post(new Runnable() {
                public final void run() {
                    if (preview == null) {
                        preview = new CameraPreview(getContext(), handler);
                        preview.setViewBounds(previewX, previewY, previewWidth,
                                previewHeight);
                        preview.changeFacing(facing);
                        preview.startPreview();
                        // The size given here becomes the layout size; the position comes from
                        // setViewBounds().
                        cameraView.addView(preview, previewWidth, previewHeight);
                    } else {
                        RuntimeLog.logVerbose("startPreview nowing error");
                    }
                }
            });
            ret = 0;
        }

        return ret;
    }

	@Override
	public void stop() {
        RuntimeLog.logVerbose("MyCamera stop");
        // Does nothing unless the preview is visible and the requirement holds.
        stopPreview();
	}

    /**
     * Removal is posted to the handler, but resumePending is cleared right away so a pending
     * restart is cancelled.
     */
    public int stopPreview() {
        int ret = -1;
        RuntimeLog.logVerbose("stopPreview");
        if (!visible) {
            RuntimeLog.logVerbose("stopPreview visibility error");

        } else if (!RequirementsUtil.getInstance()
                .isBackgroundCameraEnabled()) {
            RuntimeLog.logVerbose("stopPreview requirements error");

        } else if (cameraView != null) {
            handler.post(new Runnable() {
                public final void run() {
                    if (preview != null) {
                        preview.stopPreview();
                        cameraView.removeView(preview);
                        preview = null;
                    }
                }
            });

            // stop request startPreview at resumed.
            resumePending = false;
            ret = 0;
        }
        return ret;
    }

    /**
     * Does not check visible, and returns 0 once posted even when no preview exists, in which case
     * no picture is taken.
     */
    public int takePicture(final String path) {
        int ret = -1;
        RuntimeLog.logVerbose("takePicture path:" + path);

        if (!RequirementsUtil.getInstance()
                .isBackgroundCameraEnabled()) {
            RuntimeLog.logVerbose("takePicture requirements error");
        } else if (cameraView != null) {
            handler.post(new Runnable() {
                public final void run() {
                    if (preview != null) {
                        preview.takePicture(path);
                    }
                }
            });
            ret = 0;
        }
        return ret;
    }
}
