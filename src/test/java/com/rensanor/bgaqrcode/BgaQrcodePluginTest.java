/*
 * Opens the QR code screens the way Dart would. A MainActivity sends a call on the bga_qrcode
 * channel, the activity intent it starts is taken from the application's queue and built with that
 * intent, and codes are fed to the camera with showToCamera. The stock check loads its IME list
 * from a LocalServer serving example/bga, sending the token as a bearer header, and the helper
 * polls until the count text appears. Dart's results are stored in reply, and successes are
 * counted in replies, so tests can check that a quick double tap replies only once.
 */
package com.rensanor.bgaqrcode;

import static com.belribex.example.Example.showToCamera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.belribex.app.MainActivity;
import com.rensanor.bgaqrcode.activity.PureScanQRCodeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class BgaQrcodePluginTest {
    /**
     * Fifteen-character codes. IN_STOCK is in the depot list the example server returns and
     * NOT_IN_STOCK is not, as the "in stock" and "not in stock" texts show.
     */
    private static final String IN_STOCK = "861234567890123";
    private static final String NOT_IN_STOCK = "123456789012345";
    /**
     * Starts as "none" so a test can tell that no reply has come. The callbacks overwrite it with
     * the success value, the error code or "notImplemented".
     */
    private final Object[] reply = {"none"};
    /**
     * Counts only success replies.
     */
    private int replies;
    private LocalServer server;

    @After
    public void stopServer() {
        // Only openStockCheck starts a server, so in other tests the field stays null.
        if (server != null) {
            server.stop();
        }
    }

    /** Dart calls method on the plug-in's channel; returns the screen it opens. */
    private Activity open(String method, Map<String, Object> args) {
        // A new MainActivity per call registers the plug-in with its engine; the screen the call
        // starts is then built by next().
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getFlutterEngine().getDartExecutor().call("bga_qrcode", method, args, new MethodChannel.Result() {
            public void success(Object result) { reply[0] = result; replies++; }
            public void error(String code, String message, Object details) { reply[0] = code; }
            public void notImplemented() { reply[0] = "notImplemented"; }
        });
        return next();
    }

    /**
     * Takes the next intent the application started and builds an activity of the class its
     * component names, passing the intent so its extras reach onCreate. A class that cannot be
     * loaded fails the test.
     */
    private Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the stock check for depot D001 and waits until the IME list has loaded. */
    private Activity openStockCheck() throws Exception {
        // Serves files from example/bga, relative to the working directory; the url argument
        // points the screen at /api/imeList there.
        server = LocalServer.start(0, new File("example/bga"));
        Map<String, Object> args = new HashMap<>();
        args.put("toolbarTitle", "D001");
        args.put("token", "stock-token");
        args.put("url", server.url("/api/imeList"));
        args.put("param", new HashMap<>(Map.of("depotIds", "D001")));
        args.put("hasCheckIme", Arrays.asList());
        Activity scan = open("scanQRCode", args);
        // Waits up to 100 rounds of 50 ms, about 5 s, idling the main looper each round, until the
        // total count text is non-empty. If the list never loads it still returns, and the later
        // assertions fail.
        for (int i = 0; i < 100 && text(scan, R.id.totalCount).isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return scan;
    }

    /**
     * The stock check: the camera permission is asked for, the list is loaded with the token, codes
     * are checked against it, the toolbar list replies once.
     */
    @Test
    public void stockCheckChecksScannedCodesAgainstTheDepotList() throws Exception {
        Activity scan = openStockCheck();
        assertTrue(Arrays.asList(shadowOf(scan).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        assertEquals("Bearer stock-token", server.received("/api/imeList").get(0).header("Authorization"));
        // Three devices start unchecked. Scanning IN_STOCK lowers the count to 2, NOT_IN_STOCK
        // leaves it unchanged, and the five-character code is refused with a toast and not
        // counted, so the index shows 2 scanned codes.
        assertEquals("未核对库存：3台", text(scan, R.id.totalCount));

        showToCamera(scan, IN_STOCK);
        assertEquals("串码在库中", text(scan, R.id.isInStock));
        assertEquals("未核对库存：2台", text(scan, R.id.totalCount));
        showToCamera(scan, NOT_IN_STOCK);
        assertEquals("串码不在库中", text(scan, R.id.isInStock));
        showToCamera(scan, "12345");
        assertEquals("串码格式不正确", ShadowToast.getTextOfLatestToast());
        assertEquals("2", text(scan, R.id.imeIndex));

        // Two clicks in quick succession must produce one reply. The result carries the depot id
        // and both scanned codes; they are compared as sets because their order is not fixed.
        scan.findViewById(R.id.imeList).performClick();
        scan.findViewById(R.id.imeList).performClick(); // a quick second tap does not reply again
        assertEquals(1, replies);
        Map<String, Object> result = (Map<String, Object>) reply[0];
        assertEquals("D001", result.get("depotId"));
        assertEquals(new HashSet<>(Arrays.asList(IN_STOCK, NOT_IN_STOCK)), new HashSet<>((List<?>) result.get("data")));
        assertTrue(scan.isFinishing());
    }

    /** Manual entry takes one 15-character code per line, refuses other lines, and closes the scan too. */
    @Test
    public void formAcceptsOneCodePerLineAndRefusesOtherLengths() throws Exception {
        Activity scan = openStockCheck();
        showToCamera(scan, IN_STOCK);
        // The keyboard button opens the manual form, which is pre-filled with the codes scanned so
        // far, one per line, with a trailing newline.
        scan.findViewById(R.id.keyBoard).performClick();
        Activity form = next();
        EditText codes = form.findViewById(R.id.imeStr);
        assertEquals(IN_STOCK + "\n", codes.getText().toString());

        // The second line has 14 characters, so submit is refused with the format toast and reply
        // stays "none".
        codes.setText(NOT_IN_STOCK + "\n12345678901234");
        form.findViewById(R.id.submit).performClick();
        assertEquals("串码格式不正确", ShadowToast.getTextOfLatestToast());
        assertEquals("none", reply[0]);

        // A trailing newline is accepted, so an empty last line is not treated as a bad code. The
        // data keeps the input order, which is why it is compared as a list. Submitting finishes
        // both the form and the scan screen behind it.
        codes.setText(IN_STOCK + "\n" + NOT_IN_STOCK + "\n");
        form.findViewById(R.id.submit).performClick();
        form.findViewById(R.id.submit).performClick(); // a quick second tap does not reply again
        assertEquals(1, replies);
        Map<String, Object> result = (Map<String, Object>) reply[0];
        assertEquals(Arrays.asList(IN_STOCK, NOT_IN_STOCK), result.get("data"));
        assertEquals("D001", result.get("depotId"));
        assertTrue(form.isFinishing());
        assertTrue(scan.isFinishing());
    }

    /** The continuous scan collects distinct codes and replies them on complete. */
    @Test
    public void hybridScanCollectsDistinctCodes() throws Exception {
        // Camera permission is granted up front, so the continuous scan starts without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Activity hybrid = open("hybridScan", new HashMap<>(Map.of("toolBarTitle", "Collect")));
        assertEquals("Collect", text(hybrid, R.id.toolbarTitle));
        showToCamera(hybrid, IN_STOCK);
        // Scanning the same code twice counts it once, so three scans leave the index at 2.
        showToCamera(hybrid, IN_STOCK);
        showToCamera(hybrid, "A-SECOND-CODE");
        assertEquals("2", text(hybrid, R.id.leftIndex));

        hybrid.findViewById(R.id.complete).performClick();
        assertEquals(new HashSet<>(Arrays.asList(IN_STOCK, "A-SECOND-CODE")), new HashSet<>((List<?>) reply[0]));
        assertTrue(hybrid.isFinishing());
    }

    /** The single scan returns RESULT_OK with codeResult. */
    @Test
    public void pureScanReturnsTheCode() throws Exception {
        // Built directly rather than through the channel, since this screen answers through
        // setResult and not through Dart.
        Activity pure = Robolectric.buildActivity(PureScanQRCodeActivity.class,
                new Intent().putExtra("toolbarTitle", "Scan")).setup().get();
        assertEquals("Scan", text(pure, R.id.toolbarTitle));
        showToCamera(pure, "https://example.org/item/42");
        assertEquals(Activity.RESULT_OK, shadowOf(pure).getResultCode());
        assertEquals("https://example.org/item/42", shadowOf(pure).getResultIntent().getStringExtra("codeResult"));
        assertTrue(pure.isFinishing());
    }
}
