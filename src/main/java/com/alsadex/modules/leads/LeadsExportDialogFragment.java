/*
 * Builds a list dialog from the export formats linked to the leads module's export record, and
 * runs export on the one picked. export gathers the exported QR-code fields, the date and comment
 * settings and every stored encounter into rows, with the header row first. It writes each row as
 * one line, filling cells through value and quoting them through quoted. The file goes to the
 * app's external files folder and is shared through the FileProvider authority built from the
 * package name.
 */
package com.alsadex.modules.leads;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.dao.DaoSession;
import com.alsadex.dao.LeadsExportFormatDao;
import com.alsadex.dao.LeadsQRCodeFieldsDao;
import com.alsadex.models.LeadsEncounter;
import com.alsadex.models.LeadsExport;
import com.alsadex.models.LeadsExportFormat;
import com.alsadex.models.LeadsModule;
import com.alsadex.models.LeadsQRCodeFields;
import com.alsadex.providers.moduleproviders.LeadsModuleProvider;
import com.alsadex.utils.BooleanUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Lets the user pick one of the module's export formats, writes the event's leads in it and offers
 * the file with a share intent. A format is a file type (its prefix, e.g. "csv") and a field
 * separator. The columns are the exported QR fields in their export order, then the scan date and
 * the comments when the export settings ask for them; the first line holds their labels.
 */
public class LeadsExportDialogFragment extends DialogFragment {

    public static LeadsExportDialogFragment newInstance() {
        return new LeadsExportDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The final list is the one the click listener reads, so index which points at the same
        // format whose name was shown.
        final List<LeadsExportFormat> formats = getFormats();
        String[] names = new String[formats.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = formats.get(i).getPrefix();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.leads_export)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        export(formats.get(which));
                    }
                })
                .create();
    }

    private DaoSession getSession() {
        return Application.getInstance().getCurrentDaoSession();
    }

    private LeadsExport getExport() {
        LeadsModule module = LeadsModuleProvider.getInstance().getModule();
        // No module, or a module without an export id, yields null; getFormats turns that into an
        // empty list, and the dialog shows no items.
        return module == null || module.getIdExport() == null ? null : getSession().getLeadsExportDao().load(module.getIdExport());
    }

    private List<LeadsExportFormat> getFormats() {
        LeadsExport export = getExport();
        if (export == null) {
            return new ArrayList<>();
        }
        return getSession().getLeadsExportFormatDao().queryBuilder()
                .where(LeadsExportFormatDao.Properties.IdLeadsExport.eq(export.getId())).build().list();
    }

    private void export(LeadsExportFormat format) {
        LeadsExport export = getExport();
        boolean dates = BooleanUtils.isTrue(export.getExportDates());
        // The comment column count is the module setting when comments are exported and zero
        // otherwise, in which case the comment loops below add nothing.
        int comments = BooleanUtils.isTrue(export.getExportComments()) ? LeadsModuleProvider.getInstance().getLeadsSettings().getComments() : 0;
        // Only fields of the current QR code flagged as exported are taken, ascending by export
        // order; that order fixes the columns of the header and of every row.
        List<LeadsQRCodeFields> fields = getSession().getLeadsQRCodeFieldsDao().queryBuilder()
                .where(LeadsQRCodeFieldsDao.Properties.IdLeadsQRCode.eq(LeadsModuleProvider.getInstance().getLeadsQRCode().getId()),
                        LeadsQRCodeFieldsDao.Properties.IsExported.eq(true))
                .orderAsc(LeadsQRCodeFieldsDao.Properties.OrderExport).build().list();

        List<List<String>> rows = new ArrayList<>();
        List<String> header = new ArrayList<>();
        for (LeadsQRCodeFields field : fields) {
            // A field without a label is headed by its type, e.g. "email".
            header.add(field.getLabel() == null ? field.getType() : field.getLabel());
        }
        if (dates) {
            header.add(getString(R.string.date));
        }
        for (int i = 0; i < comments; i++) {
            header.add(getString(R.string.comment_x, i + 1));
        }
        rows.add(header);
        // Locale.US keeps ASCII digits whatever the device locale, so every date cell has the same
        // 19-character shape.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        for (LeadsEncounter enc : getSession().getLeadsEncounterDao().loadAll()) {
            List<String> row = new ArrayList<>();
            for (LeadsQRCodeFields field : fields) {
                // Each row follows the header's column order, so cell i of a row sits under header
                // cell i.
                row.add(value(enc, field.getType()));
            }
            if (dates) {
                // A missing scan date leaves an empty cell rather than no cell, which would shift
                // the later columns.
                row.add(enc.getDate() == null ? "" : dateFormat.format(enc.getDate()));
            }
            for (int i = 0; i < comments; i++) {
                row.add(enc.getComments().get(i));
            }
            rows.add(row);
        }

        try {
            // The file name is fixed per prefix, so each export overwrites the previous file of
            // that format.
            File file = new File(getActivity().getExternalFilesDir(null), "leads." + format.getPrefix());
            // UTF-8 is given explicitly, so non-ASCII names do not depend on the device's default
            // charset.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                for (List<String> row : rows) {
                    List<String> cells = new ArrayList<>();
                    for (String cell : row) {
                        cells.add(quoted(cell, format.getSeparator()));
                    }
                    writer.write(android.text.TextUtils.join(format.getSeparator(), cells));
                    writer.write("\n");
                }
            } finally {
                // Closing in finally releases the file even when a write fails, and the
                // IOException still reaches the catch below.
                writer.close();
            }
            // The file is shared as a content URI with read permission granted, rather than as a
            // file path.
            Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file);
            Intent share = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(R.string.leads_export)));
        } catch (IOException e) {
            Timber.e(e, "Cannot export leads");
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** A value holding the separator, a double quote or a line break goes in double quotes, inner quotes doubled, as CSV does. */
    private static String quoted(String value, String separator) {
        // With separator ";", a;b becomes "a;b" and say "hi" becomes "say ""hi""". Null and plain
        // values come back unchanged.
        if (value != null && (value.contains(separator) || value.contains("\"") || value.contains("\n") || value.contains("\r"))) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    private static String value(LeadsEncounter enc, String type) {
        String value;
        switch (type) {
            case "badge": value = enc.getBadge(); break;
            case "firstname": value = enc.getFirstname(); break;
            case "lastname": value = enc.getLastname(); break;
            case "function": value = enc.getFunction(); break;
            case "company": value = enc.getCompany(); break;
            case "address": value = enc.getAddress(); break;
            case "country": value = enc.getCountry(); break;
            case "email": value = enc.getMail(); break;
            case "phone": value = enc.getPhone(); break;
            case "region": value = enc.getRegion(); break;
            case "sign": value = enc.getSign(); break;
            case "store_code": value = enc.getStore_code(); break;
            case "rpps": value = enc.getRpps(); break;
            // An unknown field type gives null here and an empty cell below, so its column is
            // still written.
            default: value = null; break;
        }
        return value == null ? "" : value;
    }
}
