/*
 * Drives the assistant's class list end to end against a local school server. A QR code holding a
 * class URL is rendered to a PNG, the add tile launches the scanner, and the scanner's result is
 * fed back to the assistant's screen. The tests then check the class tile and its copy in the
 * cached classes file. They also check the refresh request made when the screen reopens, deletion
 * after confirmation, and the toasts for a class already added or unknown. The static helpers are
 * shared with the device, main-screen and network tests.
 */
package com.valletix.appstudent.ui.assist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalrorix.commonlib.activity.ScannerActivity;
import com.jalrorix.util.FileUtil;
import com.valletix.appstudent.MainLooper;
import com.valletix.appstudent.R;
import com.valletix.server.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The classes of the room: added by scanning a class's QR code, kept, refreshed and removed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssistClassesTest {
    /**
     * Started before each test and stopped after it. Its url() feeds the QR text, and received()
     * returns the logged requests for an endpoint name, each as a map of its fields.
     */
    private SchoolServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.start();
    }

    @After
    public void tearDown() {
        Screens.closeAll();
        server.stop();
    }

    /** The picture the camera sees: a QR code holding the text. */
    static void showQrCode(String text) throws Exception {
        // Encodes the text as a 300 by 300 pixel matrix. The loop copies it row by row into index
        // y * 300 + x, with set cells opaque black and the rest opaque white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        int[] pixels = new int[300 * 300];
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                pixels[y * 300 + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888);
        // Saved as a lossless PNG in the app's files directory. Its path replaces the
        // scanner.image property, so each call changes the picture for every later scan in the
        // same JVM.
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "camera.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("scanner.image", png.getAbsolutePath());
    }

    /** The assistant's screen as his login opens it (13800000001, 王老师, rated 45). */
    static ActivityController<AssistMainActivity> openHome() {
        // An empty head_img and a user_rate of 45 are the extras a login passes. The main-screen
        // test expects the 45 to appear as a rating of 4.5.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AssistMainActivity.class)
                .putExtra("head_img", "").putExtra("name", "王老师").putExtra("user_rate", 45f);
        return Screens.launch(AssistMainActivity.class, intent);
    }

    /** The tile at that position of the class list (0: the add tile). */
    static View tile(Activity main, int position) throws Exception {
        RecyclerView list = main.findViewById(R.id.assist_device_class_list);
        // The RecyclerView binds its holders only on layout, so the holder is polled, with a limit
        // of 30, before it is read.
        Screens.idleUntil("class tile " + position, 30, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the add tile and lets the scanner read the camera's picture, as the assistant does. */
    static void scanClass(AssistMainActivity main) throws Exception {
        // Position 0 is the add tile, so class tiles start at position 1.
        tile(main, 0).performClick();
        // Idling runs the click's posted work so the start for result is recorded. If the tile
        // started nothing, started is null and the next line throws.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        // The scanner is launched with the very intent the screen sent and awaited until it
        // finishes. Its recorded result code and data are then delivered back through
        // receiveResult, as on a real return.
        ScannerActivity scanner = Screens.launch(ScannerActivity.class, started.intent).get();
        Screens.idleUntil("the code read", 30, scanner::isFinishing);
        shadowOf(main).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    private String cachedClasses() throws Exception {
        // The cache file named classes is read as UTF-8 text; the tests only search it for the
        // class id.
        return FileUtil.FileToString(FileUtil.getCachedFile(RuntimeEnvironment.getApplication(), "classes"), "utf-8");
    }

    @Test
    public void scannedClassIsAddedKeptRefreshedAndRemoved() throws Exception {
        // The code holds this server's own address and class 101, so the lookup the scan triggers
        // is answered by it.
        showQrCode(server.url() + "/qr/classes?vs_class_id=101");
        ActivityController<AssistMainActivity> home = openHome();
        AssistMainActivity main = home.get();
        scanClass(main);
        MainLooper.idleUntil("class shown", () -> Screens.shown(main, "三年级数学A班") != null);
        assertNotNull(Screens.shown(main, "4"));
        assertNotNull(Screens.shown(main, "王老师"));
        // With a class on the list the right-hand button becomes enabled; the removal below
        // disables it again.
        assertTrue(main.findViewById(R.id.assist_device_right_tip1).isEnabled());
        MainLooper.idleUntil("classes kept", () -> cachedClasses().contains("\"vs_class_id\":101"));

        // the next time the page opens it shows the kept classes and asks the server for their state
        home.pause().stop().destroy();
        // The first screen is destroyed before a new one opens, so the class shown next must come
        // from the cache file. Its id must go out in exactly one latest_schedule_refresh request.
        AssistMainActivity again = openHome().get();
        MainLooper.idleUntil("refreshed", () -> server.received("latest_schedule_refresh").size() == 1);
        assertEquals("[\"101\"]", server.received("latest_schedule_refresh").get(0).get("vs_class_ids"));
        MainLooper.idleUntil("kept class shown", () -> Screens.shown(again, "三年级数学A班") != null);

        // a long press shows the delete button; removing asks first (the class has a lesson within 3 days)
        View classTile = tile(again, 1);
        // The tile at position 1, after the add tile, is the kept class, fetched once the reopened
        // list has bound it.
        classTile.performLongClick();
        View delete = classTile.findViewById(R.id.assist_class_delete);
        assertTrue(delete.isShown());
        delete.performClick();
        assertNotNull(Screens.dialog(again, again.getString(R.string.assist_class_delete_tip2)));
        Screens.press(again, "确认");
        assertNull(Screens.shown(again, "三年级数学A班"));
        assertFalse(again.findViewById(R.id.assist_device_right_tip1).isEnabled());
        // The cache is polled rather than read once, and no toast may have been raised along the
        // way.
        MainLooper.idleUntil("removal kept", () -> !cachedClasses().contains("\"vs_class_id\":101"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** A code that a reader trying only the first three corner-like marks misses (one picture in about 200). */
    @Test
    public void scannerReadsCodeWithCornerLikePatch() throws Exception {
        // Fixed text rather than this server's address, so the picture is the same on every run,
        // whatever port the server gets. The scanner runs alone with no intent, and its result
        // extra is compared with the text.
        String text = "http://127.0.0.1:1163/qr/classes?vs_class_id=101";
        showQrCode(text);
        ScannerActivity scanner = Screens.launch(ScannerActivity.class, null).get();
        Screens.idleUntil("the code read", 30, scanner::isFinishing);
        assertEquals(text, shadowOf(scanner).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void classAlreadyAddedAndUnknownClassAreTold() throws Exception {
        showQrCode(server.url() + "/qr/classes?vs_class_id=101");
        AssistMainActivity main = openHome().get();
        scanClass(main);
        MainLooper.idleUntil("class shown", () -> Screens.shown(main, "三年级数学A班") != null);
        RecyclerView list = main.findViewById(R.id.assist_device_class_list);
        scanClass(main);
        MainLooper.idleUntil("told", () -> "班级已添加".equals(ShadowToast.getTextOfLatestToast()));
        // Two items means the add tile plus the one class, so the repeated scan added nothing.
        assertEquals(2, list.getAdapter().getItemCount());

        showQrCode(server.url() + "/qr/classes?vs_class_id=999");
        scanClass(main);
        MainLooper.idleUntil("told", () -> "班级不存在".equals(ShadowToast.getTextOfLatestToast()));
        // Still two: the unknown class 999 is only told by toast and is not added.
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
