/*
 * onResume routes IsoDep tags to this same activity through foreground dispatch, and onPause turns
 * that off. Each tag arriving in onNewIntent is read on a one-thread executor, so reads queue
 * rather than overlap. The result returns to the main thread as either the result screen being
 * started or an error in the status text. readPassport runs BAC with the key parts from the start
 * intent and reads DG1 plus whichever of DG2, DG11 and DG12 the COM file lists. Where DG11 or DG12
 * is absent, it falls back to MRZ fields. The activity stays open after a read, ready for another
 * tag.
 */
package th.co.torlario.thaiidpass.ui.login.passportreader.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.sf.scuba.smartcards.CardService;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import th.co.torlario.thaiidpass.R;
import th.co.torlario.thaiidpass.ui.login.NfcResultActivity;

/**
 * Waits for the passport's chip, opens it with BAC from the MRZ's document number, birth and expiry
 * dates (yyMMdd), reads DG1, DG2's face and DG11 and DG12 where the chip has them, and opens
 * NfcResultActivity with what it read.
 */
public class NFCReaderActivity extends AppCompatActivity {
    private String passportNumber;
    private String birthDate;
    private String expiryDate;
    private NfcAdapter nfcAdapter;
    private TextView status;
    private ProgressBar loading;
    /**
     * One thread, so a tag tapped during a read waits for the earlier read to finish.
     */
    private final ExecutorService reader = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Spongy Castle provider is put first in the lookup order, so JCE algorithm lookups
        // made while reading the chip find it before the platform's own providers.
        java.security.Security.insertProviderAt(new org.spongycastle.jce.provider.BouncyCastleProvider(), 1);
        setContentView(R.layout.activity_nfc_reader);
        status = findViewById(R.id.status);
        loading = findViewById(R.id.loading);

        // These extras are the BAC key parts, used exactly as given, so they must already be MRZ
        // values with dates as yyMMdd.
        passportNumber = getIntent().getStringExtra("SERIAL_NUMBER");
        birthDate = getIntent().getStringExtra("BIRTH_DATE");
        expiryDate = getIntent().getStringExtra("EXPIRY_DATE");

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Without NFC hardware this message stays on screen and onResume does nothing.
        if (nfcAdapter == null) {
            status.setText(R.string.nfc_not_supported);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter == null) {
            return;
        }
        if (!nfcAdapter.isEnabled()) {
            status.setText(R.string.nfc_disabled);
            return;
        }
        // SINGLE_TOP makes the dispatch reuse this running instance, so tags arrive through
        // onNewIntent instead of in a new activity.
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_MUTABLE lets the system add the tag extras to this intent when it fires.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, new String[][]{{IsoDep.class.getName()}});
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Same guard as onResume, so disabling happens only under the conditions where enabling
        // could have.
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Intents without a tag, or with a tag that lacks IsoDep, are ignored.
        IsoDep isoDep = tag == null ? null : IsoDep.get(tag);
        if (isoDep == null) {
            return;
        }
        status.setText(R.string.nfc_reading);
        loading.setVisibility(View.VISIBLE);
        reader.execute(() -> {
            try {
                Intent result = readPassport(isoDep);
                runOnUiThread(() -> {
                    loading.setVisibility(View.GONE);
                    status.setText(R.string.nfc_waiting);
                    startActivity(result);
                });
            } catch (Exception e) {
                // Some exceptions carry no message; their toString then shows in the status
                // instead.
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                runOnUiThread(() -> {
                    loading.setVisibility(View.GONE);
                    status.setText(getString(R.string.nfc_read_failed, message));
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        reader.shutdownNow();
        super.onDestroy();
    }

    private Intent readPassport(IsoDep isoDep) throws Exception {
        // 10,000 ms are allowed for each command exchange with the chip.
        isoDep.setTimeout(10000);
        CardService cardService = CardService.getInstance(isoDep);
        cardService.open();
        PassportService service = new PassportService(cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                PassportService.DEFAULT_MAX_BLOCKSIZE, false, false);
        try {
            service.open();
            // The passport application is selected before BAC; false says no PACE secure channel
            // is in use.
            service.sendSelectApplet(false);
            // Key parts that do not match the chip make BAC throw, which lands in onNewIntent's
            // error branch.
            service.doBAC(new BACKey(passportNumber, birthDate, expiryDate));

            // COM lists the data group tags on the chip; DG1 is read in every case, and the other
            // groups only when listed.
            COMFile com = new COMFile(service.getInputStream(PassportService.EF_COM));
            MRZInfo mrz = new DG1File(service.getInputStream(PassportService.EF_DG1)).getMRZInfo();
            byte[] face = hasFile(com, LDSFile.EF_DG2_TAG)
                    ? faceImage(new DG2File(service.getInputStream(PassportService.EF_DG2))) : null;
            DG11File dg11 = hasFile(com, LDSFile.EF_DG11_TAG)
                    ? new DG11File(service.getInputStream(PassportService.EF_DG11)) : null;
            DG12File dg12 = hasFile(com, LDSFile.EF_DG12_TAG)
                    ? new DG12File(service.getInputStream(PassportService.EF_DG12)) : null;

            Intent intent = new Intent(this, NfcResultActivity.class);
            // TITLE is an empty string rather than absent when DG11 has none.
            intent.putExtra("TITLE", dg11 != null && dg11.getTitle() != null ? dg11.getTitle() : "");
            // MRZ names use < as separator and filler: "AAA<BBB<<<" becomes "AAA BBB   " and then,
            // after trim, "AAA BBB".
            intent.putExtra("NAME", mrz.getSecondaryIdentifier().replace("<", " ").trim());
            intent.putExtra("SURNAME", mrz.getPrimaryIdentifier().replace("<", " ").trim());
            intent.putExtra("PERSONAL_NUMBER", dg11 != null && dg11.getPersonalNumber() != null
                    ? dg11.getPersonalNumber() : mrz.getPersonalNumber());
            intent.putExtra("GENDER", mrz.getGender().toString());
            intent.putExtra("BIRTH_DATE", fullDate(mrz.getDateOfBirth(), false));
            intent.putExtra("EXPIRY_DATE", fullDate(mrz.getDateOfExpiry(), true));
            intent.putExtra("SERIAL_NUMBER", mrz.getDocumentNumber());
            intent.putExtra("NATIONALITY", mrz.getNationality());
            intent.putExtra("DOC_TYPE", mrz.getDocumentCode());
            intent.putExtra("ISSUER_AUTHORITY", dg12 != null && dg12.getIssuingAuthority() != null
                    ? dg12.getIssuingAuthority() : mrz.getIssuingState());
            // Null when DG2 is missing or holds no face image.
            intent.putExtra("IMAGE", face);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            return intent;
        } finally {
            // The service is closed whether reading succeeded or threw.
            service.close();
        }
    }

    private static boolean hasFile(COMFile com, int tag) {
        for (int present : com.getTagList()) {
            if (present == tag) {
                return true;
            }
        }
        return false;
    }

    /** The bytes of the first face image, or null when DG2 holds none. */
    private static byte[] faceImage(DG2File dg2) throws IOException {
        for (FaceInfo faceInfo : dg2.getFaceInfos()) {
            for (FaceImageInfo image : faceInfo.getFaceImageInfos()) {
                // getImageLength sizes the array, and readFully throws EOFException if the stream
                // ends sooner, so no partial image is returned. Only the first image of the first
                // face is used.
                byte[] bytes = new byte[image.getImageLength()];
                new DataInputStream(image.getImageInputStream()).readFully(bytes);
                return bytes;
            }
        }
        return null;
    }

    /**
     * yyMMdd as dd.MM.yyyy. An expiry is taken in this century; a birth year ahead of this year's
     * two digits is taken in the last one.
     */
    static String fullDate(String yymmdd, boolean expiry) {
        int yy = Integer.parseInt(yymmdd.substring(0, 2));
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // Example in 2025: birth "300115" has 30 > 25, so century 1900 and "15.01.1930"; birth
        // "200115" stays in 2000. An expiry "300115" always takes this century, giving
        // "15.01.2030". A birth yy equal to this year's last two digits stays in this century.
        int century = expiry || yy <= thisYear % 100 ? thisYear / 100 * 100 : thisYear / 100 * 100 - 100;
        return yymmdd.substring(4, 6) + "." + yymmdd.substring(2, 4) + "." + (century + yy);
    }
}
