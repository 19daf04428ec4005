/*
 * Lets native code pick an image by camera or gallery and save it to a given file path, returning
 * a status code to a caller that waits for the result. getImage stores the target path and creates
 * the pendingResult waiter. It then posts a message to the handler, which opens the choice dialog,
 * the camera or the gallery according to pickMode. The picker's answer arrives through
 * extActivityResult, which routes it to resultCamera or resultGallery. Those write the image to
 * imagePath and signal pendingResult with whether it worked. getImage then waits a second time on
 * waitResult, which is released by focusChanged, by a one-second timer or by stop.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galsanix.vividruntime.launcher.GameViewManager;
import com.galsanix.vividruntime.launcher.ViewIds;
import com.galsanix.vividruntime.launcher.LayoutIds;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.LoginWaiter;
import com.norratro.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class that implements ImagePicker.
 * 
 */
public class MyImagePicker extends AbstractMyExtension {

    /** Request code of the camera. */
    final static int REQUEST_CAMERA = 65536;
    /** Request code of the gallery. */
    final static int REQUEST_GALLERY = 65537;

    /**
     * Only stop sets this to true, and nothing shown sets it back, so after stop every later
     * getImage skips its second wait.
     */
    private boolean stopped = false;

    /**
     * Image path to select.
     */

    String imagePath = "";

    /** Awaiting result. */
    LoginWaiter pendingResult = null;

    /** Wait after the picker has returned. */
    LoginWaiter waitResult = null;

    /** Handler. */
    final Handler handler = new Handler() {
        @Override
        public final void handleMessage(final Message msg) {
            // The message codes are 0 for the choice dialog, 1 for the camera and 2 for the
            // gallery; getImage and the dialog buttons send them.
            switch (msg.what) {
            case 0:
                // select a method popup
                selectPopup();
                break;
            case 1:
                // for the photos
                try {
                    RuntimeLog.logDebug("mAct:" + getActivity());
                    Intent it = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // EXTRA_OUTPUT asks the camera app to write the photo straight to imagePath;
                    // resultCamera later accepts the pick if that file exists.
                    it.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(imagePath)));
                    // set camera intent
                    getActivity().startActivityForResult(it,
                            REQUEST_CAMERA);
                    RuntimeLog.logDebug("aaa mAct:" + getActivity());
                } catch (Exception e) {
                    RuntimeLog.logErrorWithThrowable(
                            "Cameara error:" + e.toString(), e);
                    // If the picker activity cannot be started, this releases getImage with false,
                    // so it returns -29 instead of waiting for a result that will not come.
                    if (pendingResult != null)
                        pendingResult.signal(false);
                }
                break;
            case 2:
                // from Gallery
                try {
                    RuntimeLog.logDebug("mAct:" + getActivity());
                    Intent it = new Intent(Intent.ACTION_PICK);
                    it.setType("image/*");
                    // specify a dialog type intent
                    getActivity().startActivityForResult(it,
                            REQUEST_GALLERY);
                    RuntimeLog.logDebug("aaa mAct:" + getActivity());
                } catch (Exception e) {
                    RuntimeLog.logErrorWithThrowable(
                            "Gallery error:" + e.toString(), e);
                    if (pendingResult != null)
                        pendingResult.signal(false);
                }
                break;
            default:
                // error
                break;
            }
        }
    };

    /**
     * Controller.
     * 
     * @param parent
     *            Manager for controlling this.
     */
    public MyImagePicker(ExtensionManager parent) {
        super(parent);
    }

    /**
     * Builds the choice dialog. Each button first dismisses it, then either posts message 1 or 2
     * to open a picker, or signals pendingResult with false.
     */
    final void selectPopup() {
        // layout of the selection dialog
        final int layout = LayoutIds.imagePickerDialog;
        // camera button of the layout
        final int id1 = ViewIds.cameraButton;
        // album button of the layout
        final int id2 = ViewIds.albumButton;
        // cancel button of the layout
        final int id3 = ViewIds.cancelButton;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getContext());

        // create view
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View dialogView = inflater.inflate(layout, (ViewGroup) getActivity()
                .findViewById(ViewIds.imagePickerRoot));

        // prepare the dialog builder
        ErrorDialogs.applyKeyBlock(alertDialogBuilder);

        alertDialogBuilder.setView(dialogView);

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // get buttons of dialog
        final Button openCamera = (Button) dialogView.findViewById(id1);
        final Button openAlbum = (Button) dialogView.findViewById(id2);
        final Button openCancel = (Button) dialogView.findViewById(id3);

        // album button
        openAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                alertDialog.dismiss();
                // request to open album
                handler.sendMessage(handler.obtainMessage(2, null));
            }
        });
        // camera button
        openCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                alertDialog.dismiss();
                // request to open camera
                handler.sendMessage(handler.obtainMessage(1, null));
            }
        });
        // cancel button
        openCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                alertDialog.dismiss();
                // cancel
                if (pendingResult != null)
                    pendingResult.signal(false);
            }
        });

        // With cancel turned off, back and outside touches do not close the dialog. The user must
        // use one of its buttons, and each button leads to a picker or to a false signal.
        alertDialog.setCancelable(false);
        // show main dialog
        alertDialog.show();
    }

    /**
     * Request codes other than REQUEST_CAMERA and REQUEST_GALLERY fall through untouched, so
     * results meant for other extensions do not reach the picker handlers.
     */
    @Override
    public void extActivityResult(final int requestCode,
            final int resultCode, final Intent intent) {
        switch (requestCode) {
        case REQUEST_CAMERA:
            // return is the camera photo
            resultCamera(resultCode, intent);
            break;
        case REQUEST_GALLERY:
            // return is album photo
            resultGallery(resultCode, intent);
            break;
        default:
            break;
        }
    }

    @Override
    public void focusChanged(boolean hasFocus) {
        RuntimeLog.logDebug("focus Changed :" + hasFocus);

        // waitResult is released only when focus comes back while the surface of game view 2 is
        // valid. In every other case the wait ends through the timer in getImage or through stop.
        try {
            SurfaceView surfaceView = (SurfaceView) GameViewManager
                    .getInstance().getView(2);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            Surface surface = surfaceHolder.getSurface();
            if (!surface.isValid()) {
                // surface is not created yet
                RuntimeLog.logDebug("not create surface");
            } else {
                if (hasFocus) {
                    // focus is back, release the wait
                    if (waitResult != null) {
                        waitResult.signal(false);
                    }
                }
            }

        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("focusChanged:" + e.toString(), e);
        }

    }

    /**
     * Picks an image and stores it at the given path.
     * 
     * @param path
     *            Path to specify
     * @return Results of processing 0:Image stored -29:Otherwise
     */
    public int getImage(final String path) {
        // Stays -29 unless the pick succeeded; that is also the return value when the Android
        // version is too old.
        int ret = -29;
        // not supported up to Donut
        if (android.os.Build.VERSION.SDK_INT <= (android.os.Build.VERSION_CODES.DONUT)) {
            RuntimeLog.logError("donut is not support getImage");
            return -29;
        }

        imagePath = path;

        // replace swaps every "//" in the path, not only the leading one; for example
        // "//data//img.jpg" becomes "/data/img.jpg".
        if (imagePath.startsWith("//")) {
            imagePath = imagePath.replace("//", "/");
        }
        RuntimeLog.logDebug("getImage path:"+imagePath);

        // The waiter must exist before any message is sent, because the handler's error paths and
        // the result callbacks signal it.
        pendingResult = new LoginWaiter();
        // pickMode 1 goes straight to the camera, 2 straight to the gallery, and any other value
        // shows the choice dialog first.
        switch (pickMode) {
        case 1:
            // opens the camera
            handler.sendMessage(handler.obtainMessage(1, null));
            break;
        case 2:
            // open album
            handler.sendMessage(handler.obtainMessage(2, null));
            break;
        default:
            // display a choice
            handler.sendMessage(handler.obtainMessage(0, null));
            break;
        }

        // await returns the boolean passed to signal: true only when resultCamera found the file
        // or resultGallery finished its copy.
        boolean result = pendingResult.await();
        pendingResult = null;

        try {
            RuntimeLog.logDebug("mView.isShown:"
                    + getView().isShown());
            // This second wait lets the picker activity hand control back before returning. It
            // ends when focus returns with a valid surface, when the timer fires after 1000 ms, or
            // when stop is called. The Timer runs on a daemon thread.
            if (!stopped) {
                RuntimeLog.logDebug("Activicy is displayed wait");
                Timer timer = new Timer(true);
                TimerTask task = new TimerTask() {
                    public final void run() {
                        RuntimeLog.logDebug("Timer start");
                        if (waitResult != null) {
                            RuntimeLog.logDebug("Timer signal");
                            waitResult.signal(false);
                        }
                    }
                };

                timer.schedule(task, 1000L);
                waitResult = new LoginWaiter();
                waitResult.await();
                waitResult = null;
            }
        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable(
                    "UtilArgument:" + e.toString(), e);
        }

        // The outcome of the second wait is ignored; only the pick result decides between 0 and
        // -29.
        if (result) {
            ret = 0;

        }
        return ret;
    }

    /**
     * Activity results.
     * 
     * @param resultCode
     *            Result code
     * @param intent
     *            Intent
     */
    public void resultCamera(int resultCode, final Intent intent) {
        // Success is judged by whether imagePath is a file at the end, so a photo written through
        // EXTRA_OUTPUT and a copy from the returned Uri both count.
        boolean result = false;

        if (resultCode != Activity.RESULT_OK) {
            if (pendingResult != null)
                pendingResult.signal(false);
            RuntimeLog.logDebug("resultCamera: result not ok");
            return;
        }

        Cursor cursor = null;
        try {
            // When the camera returns a data Uri, its DATA column gives the source file, which is
            // copied over imagePath. With a null intent, only the file the camera wrote through
            // EXTRA_OUTPUT is checked.
            if (intent != null) {
                RuntimeLog.logDebug("image = " + intent.getData());

                cursor = getActivity().getContentResolver().query(intent.getData(), null,
                        null, null, null);
                cursor.moveToFirst();
                String origPath = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                FileUtils.copyFile(new File(origPath), new File(imagePath));
            }

        } catch (Exception e) {
            // a failed copy shows in the file check below
        } finally {
            // The cursor is closed in finally so that a query or copy exception does not leave it
            // open.
            if (cursor != null) {
                cursor.close();
            }
        }

        File f = new File(imagePath);
        result = f.isFile();

        if (pendingResult != null)
            pendingResult.signal(result);
    }

    /**
     * Activity results.
     * 
     * @param resultCode
     *            Result code
     * @param intent
     *            Intent
     */
    public void resultGallery(int resultCode, final Intent intent) {
        // This is true only when the intent is non-null and the stream copy finishes without an
        // exception; a null intent reports false.
        boolean result = false;

        if (resultCode != Activity.RESULT_OK) {
            if (pendingResult != null)
                pendingResult.signal(false);
            RuntimeLog.logDebug("resultGallery: result not ok");
            return;
        }
        try {
            if (intent != null) {
                Uri selectedImage = intent.getData();
                RuntimeLog.logDebug("image = " + selectedImage);

                File saveFile = new File(imagePath);
                InputStream in = getContext().getContentResolver()
                        .openInputStream(selectedImage);
                // Opened with append set to false, so any existing file at imagePath is
                // overwritten.
                OutputStream out = new FileOutputStream(saveFile, false);
                FileUtils.copyStream(in, out);
                result = true;
            }

        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("resultGallery:" + e.toString(), e);
        }

        if (pendingResult != null)
            pendingResult.signal(result);

    }

    /**
     * The default of 0 shows the choice dialog. The value is read on the next getImage call.
     */
    int pickMode = 0;

    /**
     * Always returns 0; any mode is accepted, and values other than 1 and 2 act like 0.
     */
    public int setType(int mode) {
        pickMode = mode;
        return 0;
    }

    @Override
    public void stop() {
        try {
            RuntimeLog.logDebug("stop");
            stopped = true;
            // Releasing both waiters with false lets a blocked getImage return -29 at once instead
            // of waiting for a picker or the focus.
            if (pendingResult != null) {
                pendingResult.signal(false);
            }
            if (waitResult != null) {
                waitResult.signal(false);
            }
        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("stop:" + e.toString(), e
                    );
        }

    }
}
