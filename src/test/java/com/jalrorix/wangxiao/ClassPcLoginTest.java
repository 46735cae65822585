package com.jalrorix.wangxiao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalrorix.commonlib.activity.ScannerActivity;
import com.jalrorix.wangxiao.api.ApiHandler;
import com.valletix.appstudent.ui.student.StudentTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Watching on a PC: the student scans the login code the PC shows and the school server signs the PC in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClassPcLoginTest {
    private ClassTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new ClassTestSupport();
        // the class screens' calls keep the first server's address for the process; this test has its own server
        Field api = ApiHandler.class.getDeclaredField("baseApi");
        api.setAccessible(true);
        api.set(null, null);
    }

    @After
    public void tearDown() {
        support.close();
        System.clearProperty("scanner.image");
    }

    /** The picture the camera sees: a QR code holding the text. */
    private static void showQrCode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        int[] pixels = new int[300 * 300];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % 300, i / 300) ? 0xff000000 : 0xffffffff;
        }
        File png = new File(ClassTestSupport.app().getFilesDir(), "camera.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("scanner.image", png.getAbsolutePath());
    }

    @Test
    public void scannedPcCodeIsSignedInForThisClassAndTheScreenCloses() throws Exception {
        WangXiaoActivity screen = support.enter(0);
        showQrCode("pc-login-5301-a7");

        // the control bar hides after a while; a tap on the class brings it back with its PC
        // button, which asks to scan the code the PC's browser shows
        View pc = ClassTestSupport.find(screen.getMainFragment().getView(), "电脑看");
        ClassTestSupport.until("bar hidden", () -> !pc.isShown());
        screen.toggleControlBar();
        assertTrue(pc.isShown());
        pc.performClick();
        ClassTestSupport.until("scan dialog", () -> StudentTestSupport.dialog(screen) != null);
        StudentTestSupport.click(StudentTestSupport.dialog(screen), "扫码登录");
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        ScannerActivity scanner = support.student.open(ScannerActivity.class, started.intent);
        ClassTestSupport.until("code read", scanner::isFinishing);
        Intent result = shadowOf(scanner).getResultIntent();
        shadowOf(screen).receiveResult(started.intent, shadowOf(scanner).getResultCode(), result);

        // the code goes to the school server with the user and this class's socket address, whole
        ClassTestSupport.until("signed in", () -> StudentTestSupport.dialog(screen) != null
                && ClassTestSupport.find(StudentTestSupport.dialog(screen), "电脑端已登录，请在电脑上继续上课") != null);
        Map<String, String> sent = support.student.server.received("token_fire").get(0);
        assertEquals("pc-login-5301-a7", sent.get("token"));
        assertEquals("vschool_pc", sent.get("app"));
        assertEquals("20001", sent.get("user_id"));
        assertEquals(screen.ws_url, sent.get("ws_url"));

        // the class goes on on the PC: confirming closes the tablet's class screen
        assertFalse(screen.isFinishing());
        View dialog = StudentTestSupport.dialog(screen);
        assertNotNull(ClassTestSupport.find(dialog, "提示"));
        StudentTestSupport.click(dialog, "确定");
        assertTrue(screen.isFinishing());
    }
}
