/*
 * Builds a leads home screen from up to four tiles (scan, leads list, qualifier, export), each
 * shown only when its settings from getProvider() are enabled, and laid out two per row inside a
 * vertical LinearLayout. bindViews measures the display and inflates the tiles; initViews then
 * places each enabled tile through setFrameLayout and labels and wires it through setTextview, in
 * that fixed order. Tile clicks open QR scanning after a camera permission check, open the lead
 * list or qualifier fragments, or show the export dialog after a storage permission check. The
 * static counter view shows the number of stored encounters and is refreshed through the listener
 * registered with LeadsLeadsFragment.
 */
package com.alsadex.modules.leads;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.common.busevents.leads.UpdateLeadsCounterEvent;
import com.alsadex.common.ui.views.layouts.LeadsHomeButton;
import com.alsadex.dao.DaoSession;
import com.alsadex.models.LeadsEncounter;
import com.alsadex.models.LeadsModule;
import com.alsadex.models.LeadsSettings;
import com.alsadex.models.LeadsSettingsExport;
import com.alsadex.models.LeadsSettingsLeads;
import com.alsadex.models.LeadsSettingsQualifier;
import com.alsadex.models.LeadsSettingsScan;
import com.alsadex.modules.basic.GEMainActivity;
import com.alsadex.modules.leads.LeadsLeadsDetailsFragment.STATUS;
import com.alsadex.modules.qrcode.QrCodeActivity;

import java.util.List;

public class LeadsModuleFragment extends LeadsBasicFragment implements UpdateLeadsCounterEvent {

    private static final String ARGS_MODULE_ID  = "ARGS_MODULE_ID";
    /**
     * Holds how many tiles have been placed so far. Its parity tells setFrameLayout whether to
     * start a new row.
     */
    private String              mModuleId;
    private LeadsModule         mModule;

    public static LayoutInflater      inflater;
    int                               itemCount        = 0;
    private FrameLayout               mFrameLayoutScan, mFrameLayoutQualifier, mFrameLayoutExport;
    private static FrameLayout        mFrameLayoutLeads;

    private LinearLayout              mLLVertical;
    private Point                     size;
    int                               MARGIN;
    /**
     * These views are static, so they are shared by every instance and can be reached from the
     * static updateLeadsListSize.
     */
    public static TextView            mTextViewLeads, mTextViewQualifier, mTextViewExport, mTextViewLeadsCounter;
    private TextView                  mTextViewScan;
    private OnClickListener mOnScanClickListener  = new OnClickListener() {
        @Override
        public void onClick(View v) {
            checkPermissionToLaunchCamera();
        }
    };
    private OnClickListener mOnLeadsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            //todo: à refactorer
            DaoSession daoSession = Application.getInstance().getDaoSession(Application.getInstance().getEventId());

            List<LeadsEncounter> list = daoSession.getLeadsEncounterDao()
                    .queryBuilder().build()
                    .list();

            getActivity().invalidateOptionsMenu();
            Fragment fragment = LeadsLeadsFragment.newInstance(getModuleId());
            ((GEMainActivity) getActivity()).addFragment(fragment, "fragment_lead_list");
        }
    };
    private OnClickListener mOnQualifierClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment fragment = LeadsQualifierFragment.newInstance(getModuleId());
            ((GEMainActivity) getActivity()).addFragment(fragment, "fragment_qualifiers_list");
        }
    };

    private OnClickListener mOnExportClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            checkPermissionToExportLeads();
        }

    };

    boolean mExport;

    /**
     * Carries a lead count as an event payload for onEventMainThread, which does not read the
     * value.
     */
    public static class LeadsCount {
        private int leadsCount;

        public LeadsCount(int leadsCount) {
            this.leadsCount = leadsCount;
        }

        public int getLeadsCount() {
            return leadsCount;
        }
    }

    public static LeadsModuleFragment newInstance(String moduleId) {
        LeadsModuleFragment ret = new LeadsModuleFragment();
        ret.setArguments(LeadsBasicFragment.buildBundle(moduleId));
        return ret;
    }

    @Override
    public int getFragmentLayoutResource() {
        return R.layout.leads_fragment_home;
    }

    @Override
    protected void bindViews(View v) {
        super.bindViews(v);

        // get view screen size
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        size = new Point();
        display.getSize(size);

        mLLVertical = (LinearLayout) v.findViewById(R.id.linearLayoutVertical);
        inflater = getActivity().getLayoutInflater();

        // Tiles are inflated with a null parent, so the layout params in their XML root are not
        // applied; setFrameLayout sets width, height and margins in code instead.
        mFrameLayoutScan = (FrameLayout) inflater.inflate(R.layout.leads_framelayout_home_scan, null);
        mFrameLayoutLeads = (FrameLayout) inflater.inflate(R.layout.leads_framelayout_home_leads, null);
        mTextViewLeadsCounter = (TextView) mFrameLayoutLeads.findViewById(R.id.textview_leads_counter) ;
        mFrameLayoutQualifier = (FrameLayout) inflater.inflate(R.layout.leads_framelayout_home_qualifier, null);
        mFrameLayoutExport = (FrameLayout) inflater.inflate(R.layout.leads_framelayout_home_export, null);

        // Registers this fragment so that LeadsLeadsFragment can call onUpdateLeadsCounter when
        // the stored leads change.
        LeadsLeadsFragment.setUpdateLeadsCounterEventListener(this);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // MARGIN is 4 dp in pixels, truncated. For example, at density 3 it is 12 px, and the
        // padding on each side is 36 px.
        MARGIN = (int) (4 * getActivity().getResources().getDisplayMetrics().density);
        mLLVertical.setPadding(3 * MARGIN, 3 * MARGIN, 3 * MARGIN, 3 * MARGIN);

        // Resets the counter because initViews can run again when the view is rebuilt. A stale
        // count would break the row pairing in setFrameLayout.
        itemCount = 0;

        // Each block must call setFrameLayout before incrementing itemCount, because placement
        // reads the count of tiles already added.
        if (getProvider().getLeadsSettingsScan().getEnabled()) {
            LeadsSettingsScan lsScan = getProvider().getLeadsSettingsScan();

            setFrameLayout(mFrameLayoutScan, lsScan.getBackground());
            mTextViewScan = setTextview(mFrameLayoutScan, lsScan.getName(), lsScan.getColor(), false, mOnScanClickListener);

            itemCount++;
        }

        if (getProvider().getLeadsSettingsLeads().getEnabled()) {
            LeadsSettingsLeads lsLeads = getProvider().getLeadsSettingsLeads();

            setFrameLayout(mFrameLayoutLeads, lsLeads.getBackground());
            mTextViewLeads = setTextview(mFrameLayoutLeads, lsLeads.getName(), lsLeads.getColor(), true, mOnLeadsClickListener);

            itemCount++;

            // Fills the counter as soon as the leads tile is shown. It queries every stored
            // encounter for the current event.
            updateLeadsListSize();
        }

        if (getProvider().getLeadsSettingsQualifier().getEnabled()) {
            LeadsSettingsQualifier lsQualifier = getProvider().getLeadsSettingsQualifier();

            setFrameLayout(mFrameLayoutQualifier, lsQualifier.getBackground());
            mTextViewQualifier = setTextview(mFrameLayoutQualifier, lsQualifier.getName(), lsQualifier.getColor(), true, mOnQualifierClickListener);

            itemCount++;
        }

        if (getProvider().getLeadsSettingsExport().getEnabled()) {
            LeadsSettingsExport lsExport = getProvider().getLeadsSettingsExport();

            setFrameLayout(mFrameLayoutExport, lsExport.getBackground());
            mTextViewExport = setTextview(mFrameLayoutExport, lsExport.getName(), lsExport.getColor(), true, mOnExportClickListener);

            itemCount++;
        }

        // With an odd number of tiles, the last row holds one tile. For example, three tiles give
        // rows of 2 and 1. A zero-width Space with weight 1 is added to that row to take up the
        // leftover width, so the lone tile stays at the start.
        if (itemCount % 2 == 1) {
            int count = mLLVertical.getChildCount();
            LinearLayout mLLHorizontal = (LinearLayout) mLLVertical.getChildAt(count - 1);
            // Spaces between 2 icons on the same line if only one icon is present
            Space space = new Space(getActivity());
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
            space.setLayoutParams(params);
            mLLHorizontal.addView(space);
        }
    }

    /**
     * Sizes a tile and appends it to the grid. For a 1080 px wide display at density 3 (MARGIN
     * 12), the width is 540 - 60 = 480 and the portrait height is 480 × 0.8 = 384. Two tiles plus
     * their margins take 2 × 504 = 1008 px, and the padding takes 72 px, for 1080 in total.
     * Color.parseColor throws IllegalArgumentException for a colour string it cannot parse.
     */
    public void setFrameLayout(FrameLayout frameLayout, String color) {
        int count = mLLVertical.getChildCount();

        LinearLayout.LayoutParams paramFrame = new LayoutParams(0, 0);

        paramFrame.width = size.x / 2 - 5 * MARGIN;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            paramFrame.height = (int) (paramFrame.width * 0.80);
        } else {
            // In landscape, half of the display height minus the action bar sets the tile height,
            // so two rows fit. The action bar height stays 0 if the theme does not resolve
            // actionBarSize.
            int actionBarHeight = 0;
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }

            paramFrame.height = (size.y - actionBarHeight) / 2 - 5 * MARGIN;
        }

        paramFrame.setMargins(MARGIN, MARGIN, MARGIN, MARGIN);

        frameLayout.setLayoutParams(paramFrame);
        frameLayout.setBackgroundColor(Color.parseColor(color));

        LinearLayout mLLHorizontal;

        // When an even number of tiles has been placed (0, 2, ...), a new horizontal row is
        // created. Otherwise the tile joins the last row, which already holds one tile.
        if (itemCount % 2 == 0) {
            mLLHorizontal = new LinearLayout(getActivity());
            mLLHorizontal.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams paramLLH = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            mLLHorizontal.setLayoutParams(paramLLH);
            mLLVertical.addView(mLLHorizontal);
        } else {
            mLLHorizontal = (LinearLayout) mLLVertical.getChildAt(count - 1);
        }

        mLLHorizontal.addView(frameLayout);
    }

    /**
     * Assumes the first child of the tile is a LeadsHomeButton; any other view type throws
     * ClassCastException.
     */
    public TextView setTextview(FrameLayout frameLayout, String name, String textColor, boolean counter, OnClickListener listener) {
        LeadsHomeButton textView = (LeadsHomeButton) frameLayout.getChildAt(0);
        textView.setText(name);
        textView.setTextColor(Color.parseColor(textColor));

        // When counter is true, the shared leads counter is made visible and takes the leads
        // tile's background colour. The cast needs that background to be a ColorDrawable, which
        // setBackgroundColor in setFrameLayout provides.
        if (counter == true) {
            mTextViewLeadsCounter.setVisibility(View.VISIBLE);
            mTextViewLeadsCounter.setTextColor(((ColorDrawable)mFrameLayoutLeads.getBackground()).getColor());

        }
        textView.setOnClickListener(listener);

        return textView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs only once per return from QrCodeActivity, because the flag is cleared at the
        // end of this block.
        if (QrCodeActivity.getFromQRCodeActivity() == true) {
            String encounterId = getProvider().getQrCodeDispatcherLeadsId();

            // In online mode, a scan that is not found in the BO database shows the scanner's
            // message as a toast. In every other case, the details screen opens only while the
            // details status is NONE.
            if (LeadsSettings.getLeadsIsOnline() == true) {

                // Not in the BO database
                if (!QrCodeActivity.mInBOdatabase) {
                    Toast.makeText(getActivity(), "" + QrCodeActivity.mUsrMsge, Toast.LENGTH_SHORT).show();
                } else {
                    // In the BO database
                    if (LeadsLeadsDetailsFragment.mStatus == STATUS.NONE) {
                        goToLeadsDetails(encounterId);
                    }
                }

            } else {
                if (LeadsLeadsDetailsFragment.mStatus == STATUS.NONE) {
                    goToLeadsDetails(encounterId);
                }
            }
            QrCodeActivity.setFromQRCodeActivity(false);
        }

        // An export permission grant only sets mExport; the dialog is opened here when the
        // fragment resumes, and the flag is cleared first so it opens once.
        if (mExport) {
            mExport = false;
            checkPermissionToExportLeads();
        }
    }

    /**
     * Counts the encounters by loading the full list for the current event's session. The null
     * check skips the update when no counter view has been bound yet.
     */
    public static void updateLeadsListSize() {
        DaoSession daoSession = Application.getInstance().getDaoSession(Application.getInstance().getEventId());

        List<LeadsEncounter> list = daoSession.getLeadsEncounterDao()
                .queryBuilder().build()
                .list();

        if (mTextViewLeadsCounter != null) {
            mTextViewLeadsCounter.setText(String.valueOf(list.size()));
        }
    }

    // EVENTBUS
    public void onEventMainThread(LeadsCount event) {
        // Detaching and reattaching the fragment destroys and recreates its view, so the tiles are
        // rebuilt and the counter refreshed.
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    //! Check CAMERA Permission before launching QRcode
    private void checkPermissionToLaunchCamera() {
        //check permissions camera
        if (ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 6 is matched in onRequestPermissionsResult, which calls this method
            // again once the permission has been granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA},6);

        } else {
            // The status is reset to NONE before scanning so that onResume opens the details
            // screen for the scanned encounter.
            LeadsLeadsDetailsFragment.mStatus = STATUS.NONE;
            Intent intent = new Intent(getActivity(), QrCodeActivity.class);
            intent.putExtra("qrCodeType", getProvider().getLeadsQRCode().getType());
            intent.putExtra("fromLeads", true);
            startActivityForResult(intent, 0);
        }
    }

    private void checkPermissionToExportLeads() {
        String[] PERMISSIONS_STORAGE = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        boolean permissionsOK = true;
        for (String permission : PERMISSIONS_STORAGE) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsOK = false;
                break;
            }
        }


        // If either storage permission is missing, both are requested together under code 9.
        if (!permissionsOK) {
            requestPermissions(PERMISSIONS_STORAGE,9);
        } else {
            // The tag lookup keeps a second export dialog from stacking on one that is already
            // showing.
            if (getFragmentManager().findFragmentByTag("leads_export_dialog") == null) {
                LeadsExportDialogFragment.newInstance().show(getFragmentManager(), "leads_export_dialog");
            }
        }
    }


    /**
     * Only the first grant result is checked. For the storage request, that is the read
     * permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            switch (requestCode) {
                case 6: {
                    checkPermissionToLaunchCamera();
                    break;
                }
                case 9: {
                    mExport = true;
                    break;
                }

                default:
                    break;
            }
        }
    }

    @Override
    public void onUpdateLeadsCounter() {
        updateLeadsListSize();
    }
}
