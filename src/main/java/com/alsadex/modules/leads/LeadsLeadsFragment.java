/*
 * Lists the leads captured for the current event from the event's local database, and lets the
 * user sort them, open one, or scan a new one with the camera. The list view, adapter, encounter
 * list, empty view, context and counter listener are static, so the static setLeadsList and
 * updateData can refresh the screen without an instance. These fields hold whatever the last
 * instance to bind views or attach set. Adding a lead checks the camera permission and then opens
 * the QR scan activity; when the scan returns, onResume reads its static results and opens the
 * lead's details. When the fragment is destroyed, the registered counter listener is notified.
 */
package com.alsadex.modules.leads;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.common.busevents.leads.UpdateLeadsCounterEvent;
import com.alsadex.dao.DaoSession;
import com.alsadex.dao.LeadsEncounterDao;
import com.alsadex.models.LeadsEncounter;
import com.alsadex.models.LeadsQRCode;
import com.alsadex.models.LeadsSettings;
import com.alsadex.modules.basic.GEBaseActivity;
import com.alsadex.modules.qrcode.QrCodeActivity;
import com.alsadex.utils.CollectionsUtils;

import de.greenrobot.dao.query.LazyList;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class LeadsLeadsFragment extends LeadsBasicFragment implements ViewStub.OnInflateListener, AdapterView.OnItemClickListener {

    /**
     * Taps on the list closer together than this are ignored by onItemClick.
     */
    private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds
    /**
     * Request code that onRequestPermissionsResult matches.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 6;
    public static ListView mListView;
    public static LeadsListAdapter mAdapter;
    public static List<LeadsEncounter> encounterList;
    private static ViewStub mEmptyView;
    /**
     * Set through setUpdateLeadsCounterEventListener and called from onDestroy, so it must be
     * registered before the fragment is destroyed.
     */
    private static UpdateLeadsCounterEvent mCounterListener;
    private static Context context;
    private FrameLayout flLeadsContainer;

    long lastClickTime = 0;

    public static LeadsLeadsFragment newInstance(String moduleId) {
        LeadsLeadsFragment ret = new LeadsLeadsFragment();
        ret.setArguments(buildBundle(moduleId));
        return ret;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept in a static field so the static setLeadsList can build an adapter.
        context = activity;
    }

    @Override
    public int getFragmentLayoutResource() {
        return R.layout.leads_fragment_leads;
    }

    @Override
    protected void bindViews(View v) {
        super.bindViews(v);
        mListView = (ListView) v.findViewById(R.id.listview);
        mEmptyView = (ViewStub) v.findViewById(R.id.empty);
        flLeadsContainer = (FrameLayout) v.findViewById(R.id.leadsContainer);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mListView.setOnItemClickListener(this);
        mEmptyView.setOnInflateListener(this);
        // Loads the list after the listeners are set; on first load this creates the adapter,
        // since bindViews has just set mListView.
        setLeadsList();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for the fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.leads, menu);

        // getActivity and getResources need the fragment to be attached.
        if (isAdded()) {
            menu.findItem(R.id.menu_new).setTitle(R.string.new_).setIcon(((GEBaseActivity) getActivity()).getThemedDrawable(R.drawable.ic_action_new_holo_dark, R.drawable.ic_action_new_holo_light_normal)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.menu_sort_leads).setTitle(R.string.sort_by).setIcon(((GEBaseActivity) getActivity()).getThemedDrawable(R.drawable.ic_action_sort_holo_dark, R.drawable.ic_action_sort_holo_light)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Replaces an ellipsis in the sort_by string with a space before appending the field
            // name.
            menu.findItem(R.id.sort_by_name).setTitle(getResources().getString(R.string.sort_by).replace("...", " ") + getResources().getString(R.string.contact));
            menu.findItem(R.id.sort_by_date).setTitle(getResources().getString(R.string.sort_by).replace("...", " ") + getResources().getString(R.string.date));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean ret;
        switch (item.getItemId()) {
            case R.id.menu_new:
                checkPermissionToLaunchCamera();

                ret = true;
                break;

            case R.id.sort_by_name:

                item.setChecked(!item.isChecked() ? true : false);
                sortByName();

                // A new adapter is set over the re-sorted list so the view redraws in the new
                // order.
                mAdapter = new LeadsListAdapter(context, encounterList);
                mListView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();

                ret = true;
                break;

            case R.id.sort_by_date:

                item.setChecked(!item.isChecked() ? true : false);
                sortByDate();

                mAdapter = new LeadsListAdapter(context, encounterList);
                mListView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();

                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from a QR code scan
        if (QrCodeActivity.getFromQRCodeActivity()) {

            String encounterId = getProvider().getQrCodeDispatcherLeadsId();
            // When online, a scan with QrCodeActivity.mInBOdatabase false shows the scan
            // activity's message instead of opening details. When offline, the details open
            // without that check.
            if (LeadsSettings.getLeadsIsOnline()) {

                if (!QrCodeActivity.mInBOdatabase) {
                    // Display the message returned by the scan
                    Toast.makeText(getActivity(), "" + QrCodeActivity.mUsrMsge, Toast.LENGTH_SHORT).show();
                } else {

                    // Details open only while the details status is NONE, which
                    // checkPermissionToLaunchCamera sets before each scan.
                    if (LeadsLeadsDetailsFragment.mStatus == LeadsLeadsDetailsFragment.STATUS.NONE) {
                        goToLeadsDetails(encounterId);
                    }
                }
            } else {
                if (LeadsLeadsDetailsFragment.mStatus == LeadsLeadsDetailsFragment.STATUS.NONE) {
                    goToLeadsDetails(encounterId);
                }
            }
            // Cleared so that a later resume, such as returning from the details screen, does not
            // handle the same scan again.
            QrCodeActivity.setFromQRCodeActivity(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reloads every encounter of the current event from the database, sorts it by date and shows
     * it.
     */
    public static void setLeadsList() {

        DaoSession daoSession = Application.getInstance().getDaoSession(Application.getInstance().getEventId());
        LeadsEncounterDao encounterDao = daoSession.getLeadsEncounterDao();
        encounterList = encounterDao.queryBuilder().build().list();

        // encounterList is replaced, so a sort chosen from the menu is lost on reload and date
        // order applies again.
        sortByDate();

        // The first call creates the adapter and empty view, and does nothing if no list has
        // been bound or no context has been attached yet. Later calls only swap the data.
        if (mListView == null) {
            return;
        }
        if (mListView.getAdapter() == null) {
            if (context != null) {
                mAdapter = new LeadsListAdapter(context, encounterList);
                mListView.setAdapter(mAdapter);
                mListView.setEmptyView(mEmptyView);
            }
        } else {
            ((LeadsListAdapter) mListView.getAdapter()).setNewData(encounterList);
        }

    }

    public static void sortByDate() {
        // Sorts encounterList in place, so an adapter holding the same list shows the new order
        // once notified.
        Collections.sort(encounterList, new Comparator<LeadsEncounter>() {
            @Override
            public int compare(LeadsEncounter enc1, LeadsEncounter enc2) {
                Date date1 = enc1.getDate();
                Date date2 = enc2.getDate();
                // Ascending, so the oldest lead comes first. A lead without a date comes before
                // all dated ones.
                return date1 == null ? (date2 == null ? 0 : -1) : date2 == null ? 1 : date1.compareTo(date2);
            }
        });

    }

    public void sortByName() {
        Collections.sort(encounterList, new Comparator<LeadsEncounter>() {
            @Override
            public int compare(LeadsEncounter enc1, LeadsEncounter enc2) {
                String name1 = enc1.getName();
                String name2 = enc2.getName();
                // String.compareTo is case-sensitive, so "Zed" sorts before "ann".
                return name1.compareTo(name2);
            }
        });
    }

    public static void updateData() {
        // Notifies the static adapter, which is the one that setLeadsList or a menu sort last set.
        mAdapter.notifyDataSetChanged();
    }

    public void updateCounter() {
        mCounterListener.onUpdateLeadsCounter();
    }

    @Override
    public void onInflate(ViewStub stub, View inflated) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

        // Ignore clicks that follow too closely on the previous one
        long clickTime = System.currentTimeMillis();
        // Example: taps at 1000 ms and 1200 ms are 200 ms apart, not above 300, so the second is
        // dropped. lastClickTime still moves to 1200, so a third tap at 1450 is dropped too.
        if (clickTime - lastClickTime > DOUBLE_CLICK_TIME_DELTA) {
            LeadsListAdapter adapter = (LeadsListAdapter) mListView.getAdapter();
            LeadsEncounter leadsEncounter = adapter.getItem(position);
            // vCard leads are identified by their database id, all others by their badge.
            String encounterId = getProvider().isVCard() ? leadsEncounter.getId().toString() : leadsEncounter.getBadge();

            getActivity().invalidateOptionsMenu();

            goToLeadsDetails(encounterId);
        }
        lastClickTime = clickTime;
    }

    @Override
    public AdapterView getCurrentListView() {
        return mListView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the base teardown; throws unless a counter listener was registered.
        updateCounter();
    }

    public static void setUpdateLeadsCounterEventListener(UpdateLeadsCounterEvent listener) {
        mCounterListener = listener;
    }

    /**
     * Static so the static setLeadsList can build it. Each encounter is shown as a title line and
     * a date line.
     */
    public static class LeadsListAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;
        private List<LeadsEncounter> list;

        public LeadsListAdapter(Context context, List<LeadsEncounter> data) {
            mLayoutInflater = LayoutInflater.from(context);
            list = data;
        }

        @Override
        public int getCount() {
            // A null list shows as empty.
            return list == null ? 0 : list.size();
        }

        @Override
        public LeadsEncounter getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when the list is re-sorted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LeadsListAdapter.ViewHolder holder;
            // Rows are inflated once and reused; the holder stored in the tag avoids repeated
            // findViewById calls.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(android.R.layout.simple_list_item_2, null, false);
                holder = new LeadsListAdapter.ViewHolder();
                holder.textViewTitle = (TextView) convertView.findViewById(android.R.id.text1);
                holder.textViewDate = (TextView) convertView.findViewById(android.R.id.text2);
                convertView.setTag(holder);
            } else {
                holder = (LeadsListAdapter.ViewHolder) convertView.getTag();
            }

            LeadsEncounter encounter = getItem(position);

            // Slots for first name, last name and company; slots that are not filled stay null.
            String title[] = new String[3];
            // For vcard codes, the full name goes in the first slot and the second slot is set
            // empty.
            if (LeadsQRCode.getQRCodeType().equals("vcard")) {
                if (!TextUtils.isEmpty(encounter.getName())) title[0] = encounter.getName();
                title[1] = "";
            } else {
                if (!TextUtils.isEmpty(encounter.getFirstname()))
                    title[0] = encounter.getFirstname();
                if (!TextUtils.isEmpty(encounter.getLastname()))
                    title[1] = encounter.getLastname();
            }
            if (!TextUtils.isEmpty(encounter.getCompany())) {
                // Parentheses are added only when a name part is present. For example, Ann, Lee
                // and Acme give "Ann Lee (Acme)", while a company alone is stored as "Acme".
                if (TextUtils.isEmpty(title[0]) && TextUtils.isEmpty(title[1])) {
                    title[2] = encounter.getCompany();
                } else {
                    title[2] = "(" + encounter.getCompany() + ")";
                }
            }

            SpannableStringBuilder ssb = new SpannableStringBuilder(CollectionsUtils.join(" ", new ArrayList<String>(Arrays.asList(title))));
            // Titles are kept to one line, cut off with an ellipsis at the end.
            holder.textViewTitle.setMaxLines(1);
            holder.textViewTitle.setSingleLine();
            holder.textViewTitle.setEllipsize(TextUtils.TruncateAt.END);
            holder.textViewTitle.setText(ssb);
            if (encounter.getDate() != null) {
                // Date and time use the default locale's format.
                holder.textViewDate.setText(DateFormat.getDateTimeInstance().format(encounter.getDate()));
            } else {
                holder.textViewDate.setText("");
            }

            return convertView;
        }

        public void setNewData(List<LeadsEncounter> newData) {
            // If the same list instance is passed, nothing happens and no notify is sent.
            if (list != newData) {
                // A greenDAO LazyList can keep a database cursor open, so the old list is closed
                // before it is replaced.
                if (list != null && list instanceof LazyList) {
                    ((LazyList) list).close();
                }

                list = newData;

                // Refreshes through the static updateData, which notifies the static mAdapter.
                updateData();
            }
        }

        private class ViewHolder {
            TextView textViewTitle;
            TextView textViewDate;
        }
    }

    private void checkPermissionToLaunchCamera() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // The user's answer arrives in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);

        } else {

            // Resetting the status lets onResume open the details of the lead scanned next.
            LeadsLeadsDetailsFragment.mStatus = LeadsLeadsDetailsFragment.STATUS.NONE;

            Intent intentNew = new Intent(getActivity(), QrCodeActivity.class);
            intentNew.putExtra("qrCodeType", getProvider().getLeadsQRCode().getType());
            intentNew.putExtra("fromLeads", true);
            // No onActivityResult in this class handles request code 0; onResume reads the scan's
            // outcome instead.
            startActivityForResult(intentNew, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // When granted, this calls the check again, which now passes and launches the
                    // scanner. A denial or an empty result does nothing.
                    checkPermissionToLaunchCamera();

                }
            }
        }
    }
}
