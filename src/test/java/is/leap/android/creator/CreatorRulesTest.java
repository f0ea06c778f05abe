package is.leap.android.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import is.leap.android.creator.data.LeapCreatorCache;
import is.leap.android.creator.data.LeapCreatorSharedPref;
import is.leap.android.creator.managers.ApiKeyManager;
import is.leap.android.creator.model.QRMetaData;
import is.leap.android.creator.ui.preview.BarcodeValidationListener;
import is.leap.android.creator.ui.preview.QRCodeProcessor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: which QR codes the scanner accepts, and which server a key goes to. */
@RunWith(RobolectricTestRunner.class)
public class CreatorRulesTest extends CreatorHost {

    @Test
    public void qrCodeNeedsLeapAsOwnerAndAndroidAsPlatform() throws Exception {
        LeapCreator.init(app);
        List<String> seen = new ArrayList<>();
        QRCodeProcessor processor = new QRCodeProcessor(new BarcodeValidationListener() {
            @Override public void onValidationSuccessful(QRMetaData qrMetaData) { seen.add("ok " + qrMetaData.getId()); }
            @Override public void onValidationFailed(String errorMsg) { seen.add(errorMsg); }
        });

        read(processor, "not json");
        read(processor, "{\"id\":\"a\",\"owner\":\"OTHER\",\"type\":\"PREVIEW\",\"platformType\":\"ANDROID\"}");
        read(processor, "{\"id\":\"b\",\"owner\":\"LEAP\",\"type\":\"PREVIEW\",\"platformType\":\"IOS\"}");
        read(processor, "{\"id\":\"c\",\"owner\":\"LEAP\",\"type\":\"PREVIEW\",\"platformType\":\"ANDROID\"}");

        assertEquals(List.of(app.getString(R.string.wfx_incorrect_qr_client), app.getString(R.string.wfx_incorrect_platform), "ok c"), seen);
    }

    @Test
    public void keyPrefixChoosesTheServerUnlessDeveloperModeSetsOne() throws Exception {
        LeapCreator.init(app);
        ApiKeyManager keys = new ApiKeyManager(LeapCreatorSharedPref.getInstance());

        keys.processAndSetApiKey("sandbox:key");
        assertEquals(server.baseUrl, LeapCreatorCache.INSTANCE.getCREATOR_BASE_URL());
        assertEquals("dev", LeapCreatorCache.INSTANCE.getCREATOR_SDK_FLAVOUR());

        LeapCreatorSharedPref.getInstance().setDevModeBaseUrl(null);
        keys.processAndSetApiKey("sandbox:key");
        assertEquals("https://dev-api.example/", LeapCreatorCache.INSTANCE.getCREATOR_BASE_URL());
        keys.processAndSetApiKey("uat:key");
        assertEquals("https://uat-api.example/", LeapCreatorCache.INSTANCE.getCREATOR_BASE_URL());
        keys.processAndSetApiKey("key");
        assertEquals("https://prod-api.example/", LeapCreatorCache.INSTANCE.getCREATOR_BASE_URL());
        assertEquals("key", keys.getAPIKey());
        assertTrue(LeapCreatorCache.INSTANCE.getCREATOR_SDK_FLAVOUR().equals("prod"));
    }

    private static void read(QRCodeProcessor processor, String text) {
        Barcode barcode = new Barcode();
        barcode.rawValue = text;
        barcode.displayValue = text;
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, barcode);
        processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
    }
}
