package com.alsadex.modules.qrcode;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.common.busevents.leads.LeadsEncSynchronizedEvent;
import com.alsadex.common.tasks.LeadsLicenceTask;
import com.alsadex.dao.LeadsEncounterDao;
import com.alsadex.dispatchers.QrCodeDispatcher;
import com.alsadex.models.LeadsEncounter;
import com.alsadex.models.LeadsQRCode;
import com.alsadex.modules.basic.GEBaseActivity;
import com.alsadex.utils.BooleanUtils;
import com.alsadex.utils.InformationsContent;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import timber.log.Timber;

import zxing.library.DecodeCallback;
import zxing.library.ZXingFragment;

/**
 * Scans codes with ZXing and either passes them to QrCodeDispatcher or, in leads mode, checks them
 * against the configured format and synchronizes the matching lead encounter.
 */
public class QrCodeActivity extends GEBaseActivity implements LeadsEncSynchronizedEvent {
    public static final String QRCODE_TYPE_VCARD = "vcard";
    public static final String QRCODE_TYPE_CUSTOM = "custom";

    public static String qrCodeType;    // Type of QR code searched
    private static boolean fromLeads;   // boolean to know if we come from Leads module or else
    private static ZXingFragment fragment;
    private static boolean fromMapHD;
    public static boolean fromQRCodeActivity = false;
    public static boolean mInBOdatabase;   // value received when attendee has been added in BO database
    public static String mUsrMsge;  // response message received when attendee has been added in BO database
    public boolean toLeadsDetails;  // true when the scanned lead is not handled by the dispatcher and gets synchronized
    private View mDecorView;
    public LeadsEncSynchronizedEvent mListener;

    @Override
    protected void internalOnCreate(Bundle savedInstance) {
        super.internalOnCreate(savedInstance);
        setContentView(R.layout.qrcode_activity);

        // Decor view used to hide the system bars
        mDecorView = getWindow().getDecorView();

        // To catch the notification of the end of leads encounter synchronisation, also called by LeadsLicenceTask
        mListener = this;

        // Retrieve the type of QR code searched and where this activity is launched from
        Bundle extras = getIntent().getExtras() ;
        // The fields are static. Without extras they keep the values from the previous launch.
        if (extras != null) {
            qrCodeType = extras.getString("qrCodeType");
            fromLeads = extras.getBoolean("fromLeads", false);
            fromMapHD = extras.getBoolean("fromMapHD", false);
        }
    }

    @Override
    protected int getReadyThemeId() {
        return R.style.Theme_AppCompat_Light_NoActionBar;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetched again on every resume and stored statically so that static restartScan can reach
        // it. The decode callback is also replaced on every resume.
        fragment = (ZXingFragment) getSupportFragmentManager().findFragmentById(R.id.qrcode_fragment);

        if (fromLeads) {
            fragment.setQRCodeFormat(LeadsQRCode.getQRCodeFormat());
        } else {
            fragment.setQRCodeFormat("qrcode");
        }

        fragment.setDecodeCallback(new DecodeCallback() {
            @Override
            public void handleBarcode(Result result, Bitmap barcode, float scaleFactor) {
                Timber.d("Scanned %s", result);

                // To determine the type of QR code: VCARD or CUSTOM
                String scannedQRCodeType = "";

                // To determine if there is an encoding and/or prefix
                if (!TextUtils.isEmpty(qrCodeType)) {
                    ParsedResult parsed = ResultParser.parseResult(result);
                    String customQRCode = parsed.toString();

                    // It is a VCARD QR code
                    if (parsed.getType() == ParsedResultType.ADDRESSBOOK) {
                        scannedQRCodeType = QRCODE_TYPE_VCARD;
                    } else if (parsed.getType() == ParsedResultType.TEXT){
                        // It proceeds only if the QR code searched is a CUSTOM QR code
                        if (qrCodeType.equals(QRCODE_TYPE_CUSTOM)) {
                            String customQRCodeDecode = customQRCode;
                            String customQRCodeWithPrefix;
                            String[] customQRCodeFields;

                            // If encoding, proceed to decode the QR code
                            if (!TextUtils.isEmpty(LeadsQRCode.getQRCodeEncode())) {
                                if (LeadsQRCode.getQRCodeEncode().equals("base64")) {
                                    // Checked before decoding because Base64.decode throws
                                    // IllegalArgumentException on malformed input, and this
                                    // callback has no catch for it.
                                    if(!IsBase64Encoded(customQRCodeDecode)) {
                                        toastWrongQRCode(result.toString());
                                        restartScan();
                                        return;
                                    }
                                    // IsBase64Encoded replaced "%3D" only in its own copy, so the
                                    // replacement is repeated here before the real decode.
                                    if (customQRCodeDecode.contains("%3D"))
                                        customQRCodeDecode = customQRCodeDecode.replaceAll("%3D", "=");
                                    byte[] data = Base64.decode(customQRCodeDecode, Base64.DEFAULT);
                                    try {
                                        customQRCodeDecode = new String(data, "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            customQRCode = customQRCodeDecode;
                            customQRCodeWithPrefix = customQRCode;

                            // If prefix, retrieve only useful information contain in the QR code
                            if (!TextUtils.isEmpty(LeadsQRCode.getQRCodePrefix())) {
                                if ( customQRCodeWithPrefix.startsWith(LeadsQRCode.getQRCodePrefix()) ) {
                                    // The prefix is quoted, so replaceFirst removes the literal
                                    // prefix that startsWith has already checked.
                                    customQRCode = customQRCodeWithPrefix.replaceFirst(Pattern.quote(LeadsQRCode.getQRCodePrefix()), "");
                                }
                            }
                            // The -1 limit keeps trailing empty fields, so "a;b;" split on ";"
                            // gives 3 fields, not 2. The separator is quoted, so it is read as
                            // literal text, not as a regular expression.
                            customQRCodeFields = customQRCode.split(Pattern.quote(LeadsQRCode.getQrCodeSeparator()), -1);
                            // Only an exact field count marks the code as CUSTOM. Otherwise
                            // scannedQRCodeType stays "", which leads mode later rejects as a
                            // wrong code.
                            if (customQRCodeFields.length == LeadsQRCode.getQRCodeFieldsCount()) {
                                // It is a CUSTOM QR code
                                scannedQRCodeType = QRCODE_TYPE_CUSTOM;
                            }
                        } else {
                            scannedQRCodeType = QRCODE_TYPE_CUSTOM;
                            toastWrongQRCode(result.toString());
                            restartScan();
                            return;
                        }
                    } else if (parsed.getType() == ParsedResultType.URI) {
                        String customQRCodeWithLandingPage = customQRCode;
                        String link_name;
                        String id;

                        if (BooleanUtils.isTrue(LeadsQRCode.getQRCodeHasLandingPage())) {

                            // If URL landing page
                            if (customQRCodeWithLandingPage.startsWith("http://app.goomeo.com/")) {
                                String[] link_split = customQRCodeWithLandingPage.replace("http://app.goomeo.com/","").split("\\?");
                                id = String.valueOf(Application.getInstance().getEventId());
                                // Proceeds only if it is the same event
                                if (!link_split[0].endsWith(id)) {
                                    new QrCodeDispatcher(QrCodeActivity.this, getEventID()).dispatch(result);
                                    return;
                                }

                                link_name = link_split[0];
                                // Strips the host, link name and "?f=lead&qr=" to leave the
                                // payload. If the query differs, nothing is replaced, and the
                                // whole URL then goes through the Base64 and field-count checks.
                                customQRCode = customQRCodeWithLandingPage.replace("http://app.goomeo.com/" + link_name + "?f=lead&qr=","");

                                String customQRCodeDecode = customQRCode;
                                String customQRCodeWithPrefix;
                                String[] customQRCodeFields;

                                // If encoding, proceed to decode the QR code
                                if (!TextUtils.isEmpty(LeadsQRCode.getQRCodeEncode())) {
                                    if (LeadsQRCode.getQRCodeEncode().equals("base64")) {
                                        if(!IsBase64Encoded(customQRCodeDecode)) {
                                            toastWrongQRCode(result.toString());
                                            restartScan();
                                            return;
                                        }
                                        if (customQRCodeDecode.contains("%3D"))
                                            customQRCodeDecode = customQRCodeDecode.replaceAll("%3D", "=");
                                        byte[] data = Base64.decode(customQRCodeDecode, Base64.DEFAULT);
                                        try {
                                            customQRCodeDecode = new String(data, "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                customQRCode = customQRCodeDecode;
                                customQRCodeWithPrefix = customQRCode;

                                // If prefix, retrieve only useful information contain in the QR code
                                if (!TextUtils.isEmpty(LeadsQRCode.getQRCodePrefix())) {
                                    if ( customQRCodeWithPrefix.startsWith(LeadsQRCode.getQRCodePrefix()) ) {
                                        customQRCode = customQRCodeWithPrefix.replaceFirst(Pattern.quote(LeadsQRCode.getQRCodePrefix()), "");
                                    }
                                }
                                customQRCodeFields = customQRCode.split(Pattern.quote(LeadsQRCode.getQrCodeSeparator()), -1);
                                if (customQRCodeFields.length == LeadsQRCode.getQRCodeFieldsCount()) {
                                    // It is a CUSTOM QR code
                                    scannedQRCodeType = QRCODE_TYPE_CUSTOM;
                                }
                            }
                        }
                    }
                }

                if (fromLeads) {
                    // Leads mode expects qrCodeType to be supplied in the extras, since equals is
                    // called on it here.
                    if (qrCodeType.equals(scannedQRCodeType)) {
                        QrCodeDispatcher dispatcher = new QrCodeDispatcher(QrCodeActivity.this, getEventID());
                        // A true result from dispatch means the scan was handled there. False
                        // means the lead still has to be synchronized, and the activity waits for
                        // onLeadsEncSynchronized to finish it.
                        toLeadsDetails = !dispatcher.dispatch(result);
                        if (toLeadsDetails) {
                            String encounterId = "";
                            boolean vcard = scannedQRCodeType.equals(QRCODE_TYPE_VCARD);
                            // A vCard encounter is looked up by Id and a custom one by Badge, each
                            // using the value the dispatcher kept from the last dispatch.
                            if (vcard)
                                encounterId = QrCodeDispatcher.getLeadsEncId();
                            else
                                encounterId = QrCodeDispatcher.getLeadsEncBadge();
                                LeadsEncounterDao dao = Application.getInstance().getDaoSession(Application.getInstance().getEventId()).getLeadsEncounterDao();
                                LeadsEncounter leadsEncounter;
                                if (vcard)
                                    leadsEncounter = dao.queryBuilder().where(LeadsEncounterDao.Properties.Id.eq(encounterId)).build().unique();
                                else
                                    leadsEncounter = dao.queryBuilder().where(LeadsEncounterDao.Properties.Badge.eq(encounterId)).build().unique();
                                // This activity receives the end-of-sync event, so it can close
                                // itself once the lead is stored.
                                LeadsLicenceTask.setLeadsEncSynchronizedEventListener(mListener);
                                LeadsLicenceTask.syncLeads(leadsEncounter, getEventID());

                                // To know if we come from QRCodeActivity after scan a QR code
                                setFromQRCodeActivity(true);
                        }
                    } else {
                        toastWrongQRCode(result.toString());
                        restartScan();
                    }
                } else {
                    new QrCodeDispatcher(QrCodeActivity.this, getEventID()).dispatch(result);
                }
            }
        });

        createDialog();
    }

    private void createDialog() {
        boolean stopRemindMe = Application.getInstance().getStopRemindMeBarcodeReader(getEventID());

        // The rotate hint appears only in leads mode for the two barcode formats checked here. It
        // is shown on every resume until the user chooses the stop-remind button for this event.
        if (fromLeads && !stopRemindMe &&
                (LeadsQRCode.getQRCodeFormat().equals("qrcode39") || LeadsQRCode.getQRCodeFormat().equals("qrcode128"))){
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
            } else {
                builder = new AlertDialog.Builder(this);
            }

            AlertDialog dialog = builder
                    .setMessage(getString(R.string.rotate_device_landscape))
                    .setNegativeButton(getString(R.string.stop_remind_me), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Application.getInstance().setStopRemindMeBarcodeReader(getEventID(), true);
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            //Be sure the Dialog hasn't a title
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
        }
    }

    /**
     * Shows the raw scanned text to the user as the wrong-code message.
     */
    public void toastWrongQRCode(String scannedResult) {
        Toast.makeText(getApplicationContext(), scannedResult, Toast.LENGTH_LONG).show();
    }

    public static void restartScan() {
        // Decoding resumes 500 ms later, which keeps the same frame from being rejected again
        // right away.
        fragment.restartScanningIn(500);
    }

    public static boolean getFromLeads() {
        return fromLeads;
    }

    public static boolean getFromQRCodeActivity() {
        return fromQRCodeActivity;
    }

    /**
     * Set after a lead scan starts synchronization, so later screens can tell they were reached
     * from a scan.
     */
    public static void setFromQRCodeActivity(boolean value) {
        fromQRCodeActivity = value;
    }

    public static boolean getFromMapHD() {
        return BooleanUtils.falseIfNull(fromMapHD);
    }


    /**
     * Remember that ALL THE BELOW CODE ONLY WORKS IN ICS AND HIGHER!
     **/
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Hide navigation is cleared by the system when the user touches the screen, so the bars
        // are hidden again whenever focus returns.
        if (hasFocus)
            hideSystemUI();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Hides the bars once the activity is created, before the first focus change arrives.
        hideSystemUI();
    }

    // This snippet hides the system bars.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void hideSystemUI() {
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        if (InformationsContent.isICS()) {
            mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
            );
        }
    }

    /**
     * Returns true whenever Base64.decode does not throw. Building the String never rejects bytes
     * that are not valid UTF-8, so only the Base64 step decides the result.
     */
    public boolean IsBase64Encoded(String text) {
        boolean isEncoded = false;

        // In very rare occasion, "=" becomes "%3D" in QR code. We then have to remove "%3D" and replace it with "="
        if (text.contains("%3D"))
            text = text.replaceAll("%3D", "=");

        try{
            byte[] data = Base64.decode(text, Base64.DEFAULT);
            isEncoded = true;
        } catch(Exception e) {
            isEncoded = false;
        }
        return  isEncoded;
    }

    @Override
    public void onLeadsEncSynchronized(boolean inBOdatabase, String usrMsge) {
        // Kept in static fields so they can still be read after this activity has finished.
        mInBOdatabase = inBOdatabase;
        mUsrMsge = usrMsge;

        // Closes only when this scan went through the synchronization path.
        if (toLeadsDetails) {
            finish();
        }
    }
}
