package com.alsadex.dispatchers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.alsadex.Application;
import com.alsadex.dao.LeadsEncounterDao;
import com.alsadex.models.LeadsEncounter;
import com.alsadex.models.LeadsQRCode;
import com.alsadex.models.LeadsQRCodeFields;
import com.alsadex.modules.qrcode.QrCodeActivity;
import com.alsadex.providers.moduleproviders.LeadsModuleProvider;
import com.alsadex.utils.CollectionsUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Acts on a scanned code. From the HD map, the booth's geo id goes back to the map. In leads mode
 * the code becomes a LeadsEncounter of the current event (stored or updated, with its scan date),
 * which the scanner then synchronizes. Any other URI opens in a viewer.
 */
public class QrCodeDispatcher {

    public static final String KEY_GEO_ID = "key_geo_id";
    private static final String LANDING_PAGE_QUERY = "?f=lead&qr=";

    /** The last dispatched lead, kept after the scanner has closed. */
    private static String sLeadsEncId;
    private static String sLeadsEncBadge;

    private final Activity mActivity;
    private final long mEventId;

    public QrCodeDispatcher(Activity activity, long eventId) {
        mActivity = activity;
        mEventId = eventId;
    }

    public static String getLeadsEncId() {
        return sLeadsEncId;
    }

    public static String getLeadsEncBadge() {
        return sLeadsEncBadge;
    }

    /**
     * @return false when the code became a lead that still has to be synchronized, true when it
     * was handled here.
     */
    public boolean dispatch(Result result) {
        String text = result.getText();
        ParsedResult parsed = ResultParser.parseResult(result);

        if (QrCodeActivity.getFromMapHD()) {
            try {
                long geoId = Long.parseLong(text.trim());
                mActivity.setResult(Activity.RESULT_OK, new Intent().putExtra(KEY_GEO_ID, geoId));
                mActivity.finish();
            } catch (NumberFormatException e) {
                showAndRestart(text);
            }
            return true;
        }

        if (QrCodeActivity.getFromLeads() && (parsed.getType() != ParsedResultType.URI || isOwnLandingPage(text))) {
            LeadsEncounter enc = parsed.getType() == ParsedResultType.ADDRESSBOOK
                    ? fromVCard((AddressBookParsedResult) parsed) : fromCustom(text);
            enc.setEvt_id(Application.getInstance().getEventId());
            enc.setDate(new Date());
            Application.getInstance().getDaoSession(Application.getInstance().getEventId()).getLeadsEncounterDao().insertOrReplace(enc);
            sLeadsEncId = String.valueOf(enc.getId());
            sLeadsEncBadge = enc.getBadge();
            return false;
        }

        if (parsed.getType() == ParsedResultType.URI) {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text)));
        } else {
            showAndRestart(text);
        }
        return true;
    }

    private void showAndRestart(String text) {
        Toast.makeText(mActivity.getApplicationContext(), text, Toast.LENGTH_LONG).show();
        QrCodeActivity.restartScan();
    }

    /** A landing-page URL whose link names this event (its path ends with the event id). */
    private boolean isOwnLandingPage(String text) {
        int query = text.indexOf(LANDING_PAGE_QUERY);
        return query >= 0 && text.substring(0, query).endsWith(String.valueOf(Application.getInstance().getEventId()));
    }

    /**
     * The custom fields: landing-page query, base64 and prefix removed, split on the separator;
     * field i goes to the encounter field of the QR field with index i. A known badge is updated.
     */
    private LeadsEncounter fromCustom(String text) {
        int query = text.indexOf(LANDING_PAGE_QUERY);
        if (query >= 0) {
            text = text.substring(query + LANDING_PAGE_QUERY.length());
        }
        if ("base64".equals(LeadsQRCode.getQRCodeEncode())) {
            text = new String(Base64.decode(text.replaceAll("%3D", "="), Base64.DEFAULT), Charset.forName("UTF-8"));
        }
        String prefix = LeadsQRCode.getQRCodePrefix();
        if (!TextUtils.isEmpty(prefix) && text.startsWith(prefix)) {
            text = text.substring(prefix.length());
        }
        String[] values = text.split(Pattern.quote(LeadsQRCode.getQrCodeSeparator()), -1);

        LeadsEncounter enc = new LeadsEncounter();
        for (LeadsQRCodeFields field : LeadsModuleProvider.getInstance().getLeadsQRCode().getLeadsQRCodeFieldsList()) {
            if (field.getIsInQrcode() && field.getIndex() != null && field.getIndex() < values.length) {
                setField(enc, field.getType(), values[field.getIndex()]);
            }
        }
        if (enc.getBadge() != null) {
            LeadsEncounter known = Application.getInstance().getDaoSession(Application.getInstance().getEventId()).getLeadsEncounterDao()
                    .queryBuilder().where(LeadsEncounterDao.Properties.Badge.eq(enc.getBadge())).build().unique();
            if (known != null) {
                enc.setId(known.getId());
                enc.setComments(known.getComments());
                enc.setQualifiersId(known.getQualifiersId());
            }
        }
        return enc;
    }

    private static void setField(LeadsEncounter enc, String type, String value) {
        switch (type) {
            case "badge": enc.setBadge(value); break;
            case "firstname": enc.setFirstname(value); break;
            case "lastname": enc.setLastname(value); break;
            case "function": enc.setFunction(value); break;
            case "company": enc.setCompany(value); break;
            case "address": enc.setAddress(value); break;
            case "country": enc.setCountry(value); break;
            case "email": enc.setMail(value); break;
            case "phone": enc.setPhone(value); break;
            case "region": enc.setRegion(value); break;
            case "sign": enc.setSign(value); break;
            case "store_code": enc.setStore_code(value); break;
            case "rpps": enc.setRpps(value); break;
            default: break;
        }
    }

    /** The whole name goes into firstname; addresses, phones and mails become typed entries. */
    private static LeadsEncounter fromVCard(AddressBookParsedResult card) {
        LeadsEncounter enc = new LeadsEncounter();
        enc.setFirstname(CollectionsUtils.isEmpty(card.getNames()) ? "" : card.getNames()[0]);
        enc.setLastname("");
        enc.setFunction(card.getTitle());
        enc.setCompany(card.getOrg());
        enc.setAddress(typedEntries(card.getAddresses(), card.getAddressTypes()));
        enc.setPhone(typedEntries(card.getPhoneNumbers(), card.getPhoneTypes()));
        enc.setMail(typedEntries(card.getEmails(), card.getEmailTypes()));
        return enc;
    }

    /**
     * "type" + char 30 + "value" per non-empty value, joined by char 29; null when there is none,
     * as the details screen's "add to contacts" splits any stored value into type and value.
     */
    private static String typedEntries(String[] values, String[] types) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; values != null && i < values.length; i++) {
            if (!TextUtils.isEmpty(values[i])) {
                String type = types == null || types[i] == null ? "" : types[i];
                entries.add(type + (char) 30 + values[i]);
            }
        }
        return entries.isEmpty() ? null : CollectionsUtils.join(String.valueOf((char) 29), entries);
    }
}
