/*
 * Pictures are taken on an io thread once a second by an RxJava interval and handed to the main
 * thread, where onFrame shows each one and, while detection is on, adds to the host screen's
 * userPresent and focus counters. The frames disposable is the state that keeps at most one
 * running stream: onResume starts it, onPause stops it and keeps the last picture, and onDestroy
 * stops it and clears the picture. Only pictures counted by detection advance frameCount, which
 * triggers each upload.
 */
package com.jalrorix.wangxiao;

import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrorix.commonlib.camera.CameraStandIn;
import com.jalrorix.util.Logger;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * The front camera's picture beside the video, once a second. While face detection is on, each
 * second with a face in the picture counts to the user's presence (userPresent, ms), with a clear
 * face also to the attention (focus, ms); both go to the server every ten seconds.
 */
public class CameraFragment extends BaseFragment {
    private static final long FRAME_MS = 1000;
    /**
     * With FRAME_MS at 1000, an upload every 10 counted frames is every ten seconds.
     */
    private static final int UPLOAD_FRAMES = 10;
    /** FaceDetector's confidence of a clearly seen face */
    private static final float CLEAR_FACE = 0.5f;

    private ImageView preview;
    private boolean faceDetecting;
    private Disposable frames;
    /**
     * Never reset, so the count carries over a pause and resume.
     */
    private int frameCount;

    public static CameraFragment newInstance(boolean faceDetecting) {
        CameraFragment fragment = new CameraFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("face_detecting", faceDetecting);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No arguments means detection stays off.
        faceDetecting = getArguments() != null && getArguments().getBoolean("face_detecting");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preview = new ImageView(inflater.getContext());
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return preview;
    }

    @Override
    public void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopCamera(false);
    }

    public void setFaceDetecting(boolean faceDetecting) {
        this.faceDetecting = faceDetecting;
    }

    public void startCamera() {
        // A stream ended by an error also reports disposed, so a later call starts a fresh one.
        if (frames != null && !frames.isDisposed()) {
            return;
        }
        // The initial delay of 0 takes the first picture at once; takeFrame runs on the io
        // scheduler inside map.
        frames = Observable.interval(0, FRAME_MS, TimeUnit.MILLISECONDS, Schedulers.io())
                .map(new Function<Long, Frame>() {
                    @Override
                    public Frame apply(Long n) throws Exception {
                        return takeFrame();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Frame>() {
                    @Override
                    public void accept(Frame frame) {
                        onFrame(frame);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Logger.d("相机不可用：" + throwable);
                    }
                });
    }

    /**
     * Stops taking pictures; release: the last picture goes too.
     */
    public void stopCamera(boolean release) {
        if (frames != null) {
            // Setting frames to null lets startCamera subscribe again.
            frames.dispose();
            frames = null;
        }
        if (release && preview != null) {
            preview.setImageDrawable(null);
        }
    }

    private Frame takeFrame() throws Exception {
        Frame frame = new Frame();
        frame.picture = CameraStandIn.takePicture();
        if (faceDetecting) {
            // Without detection, confidence keeps its default 0.
            frame.confidence = findFace(frame.picture);
        }
        return frame;
    }

    /**
     * The confidence of the face seen, 0 with none, -1 when the device can't look for faces.
     */
    private static float findFace(Bitmap picture) {
        // the detector takes RGB_565 pictures of even width
        Bitmap scaled = Bitmap.createScaledBitmap(picture, picture.getWidth() & ~1, picture.getHeight(), false);
        // With a width of 641, the mask gives 640; an even width leaves the size unchanged.
        Bitmap bitmap = scaled.copy(Bitmap.Config.RGB_565, false);
        // An unchanged size may return picture itself, which must survive because it is shown on
        // the main thread.
        if (scaled != picture) {
            scaled.recycle();
        }
        try {
            FaceDetector.Face[] faces = new FaceDetector.Face[1];
            int found = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), 1).findFaces(bitmap, faces);
            return found > 0 ? faces[0].confidence() : 0;
        } catch (LinkageError e) {
            return -1;
        } finally {
            bitmap.recycle();
        }
    }

    private void onFrame(Frame frame) {
        if (preview != null) {
            preview.setImageBitmap(frame.picture);
        }
        WangXiaoActivity wx = getWxActivity();
        if (wx == null || !faceDetecting || frame.confidence < 0) {
            return;
        }
        // Confidence 0.3 adds 1000 ms to userPresent only; 0.7 adds 1000 ms to both.
        if (frame.confidence > 0) {
            wx.userPresent += FRAME_MS;
            if (frame.confidence >= CLEAR_FACE) {
                wx.focus += FRAME_MS;
            }
        }
        // The pre-increment makes the 10th, 20th and later counted frames upload.
        if (++frameCount % UPLOAD_FRAMES == 0) {
            wx.uploadFaceStatus();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onPause has already stopped the stream; passing true here also clears the last picture.
        stopCamera(true);
    }

    /**
     * Carries one picture and its face confidence from the io thread to onFrame.
     */
    private static class Frame {
        Bitmap picture;
        float confidence;
    }
}
