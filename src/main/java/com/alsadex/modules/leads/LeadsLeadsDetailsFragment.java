/*
 * Shows one lead encounter as rows of label and text field, lets the user edit it, and writes the
 * edits back. bindViews loads the encounter and fills the rows. For a "vcard" QR code the layout
 * is fixed and allows up to three typed entries each for address, phone and email; for any other
 * type, each configured QR code field decides whether its row shows and can be edited. initViews
 * then adds the date, comments and qualifiers. Typing and qualifier clicks set a modified flag;
 * onPause calls saveValues only while that flag is set, and saveValues copies every row back into
 * the same encounter object and persists it.
 */
package com.alsadex.modules.leads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.common.tasks.LeadsLicenceTask;
import com.alsadex.common.ui.views.layouts.LeadsCheckableLinearLayout;
import com.alsadex.dao.LeadsQualifierQualifiersDao;
import com.alsadex.models.LeadsEncounter;
import com.alsadex.models.LeadsQRCodeFields;
import com.alsadex.models.LeadsQualifierQualifiers;
import com.alsadex.models.LeadsSettings;
import com.alsadex.modules.basic.GEBaseActivity;
import com.alsadex.utils.CollectionsUtils;
import com.alsadex.utils.IntentUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/**
 * The fragment is itself the TextWatcher that setEditable registers on each editable field, so
 * every text change reaches onTextChanged here.
 */
public class LeadsLeadsDetailsFragment extends LeadsBasicFragment implements TextWatcher {

	/**
	 * deleteLeadsEncounter sets DELETE_ENC, saveValues sets SAVE_VALUES, and the end of bindViews
	 * resets the status to NONE.
	 */
	public enum STATUS {NONE, SAVE_VALUES, DELETE_ENC};
	private Context context;
	/**
	 * Static, so every instance shares it and it can be read without a fragment reference.
	 */
	public static STATUS mStatus = STATUS.NONE;

	/**
	 * Char 29 separates the entries of a multi-valued field: the typed address, phone and mail
	 * lists and the stored qualifier ids.
	 */
	private final String arrayFieldsSeparator = String.valueOf((char)29);
	/**
	 * Char 30 splits one entry into its type, before it, and its value, after it.
	 */
	private final String typeDataSeparator = String.valueOf((char)30);

	private LinearLayout llBadge, llIdentityContainer, llLastname, llFirstname, llFunction, llCompany, llCountry, llRegion, llSign, llAddressContainer, llAddress, llAddressExtra1, llAddressExtra2, llPhoneContainer, llPhoneExtra1, llPhoneExtra2, llEmailContainer, llEmailExtra1, llEmailExtra2, llStoreCode, llRPPS, llPhone, llEmail, llComment1, llComment2, llComment3, llComment4, llComment5, llQualifiers, llDate;
	private TextView tvAddress, tvEmails, tvPhones, tvComments, tvQualifiers, tvIdentity;

	/**
	 * Read once in bindViews before any row is shown, because shouldDisplay consults it.
	 */
	private boolean mIsOnline;

	/**
	 * The single encounter object loaded in bindViews; saveValues edits this object in place, and
	 * addToContacts reads it.
	 */
	private LeadsEncounter leadsEnc;
	/**
	 * Taken from the arguments. It is looked up as a row id for vcard QR codes and as a badge
	 * otherwise, and it is also what LeadsLicenceTask.deleteLeads receives.
	 */
	private String encounterId;

	/**
	 * Equals the number of comment rows, llComment1 to llComment5, that setComments pairs by
	 * index.
	 */
	private final int MAX_COMMENTS = 5;

	/**
	 * Set by onTextChanged and the qualifier click listener, and cleared after each save and on
	 * delete. onPause saves only while it is true.
	 */
	private boolean mWasModified;


	public static LeadsLeadsDetailsFragment newInstance(final String moduleID) {
		final LeadsLeadsDetailsFragment ret = new LeadsLeadsDetailsFragment();
		ret.setArguments(LeadsBasicFragment.buildBundle(moduleID));
		return ret;
	}

	/**
	 * bindViews reads encounterId from the arguments under the key bundle_encounter_id.
	 */
	public static LeadsLeadsDetailsFragment newInstance(final String moduleID, String encounterId) {
		final LeadsLeadsDetailsFragment ret = new LeadsLeadsDetailsFragment();
		ret.setArguments(LeadsBasicFragment.buildBundle(moduleID, encounterId));
		return ret;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public int getFragmentLayoutResource() {
		return R.layout.leads_fragment_lead_details_default;
	}

	@Override
	protected void bindViews(View v) {
		super.bindViews(v);

		// This must be read before any displayEditText call below, because shouldDisplay uses it
		// to decide visibility.
		mIsOnline = LeadsSettings.getLeadsIsOnline();
		final Bundle args = getArguments();
		// The field is assigned only when the key has a value, so a missing id leaves encounterId
		// null.
		if (args.getString("bundle_encounter_id") != null) {
			encounterId = args.getString("bundle_encounter_id");
		}

		// The code below dereferences leadsEnc without a null check, so this lookup has to return
		// a record.
		if (isVCard())
			leadsEnc = getProvider().getLeadsEncounterById(encounterId);
		else
			leadsEnc = getProvider().getLeadsEncounterByBadge(encounterId);

		// Badge
		llBadge = (LinearLayout) v.findViewById(R.id.linear_layout_badge_name);
		llDate = (LinearLayout) v.findViewById(R.id.linear_layout_badge_date);

		// Identity
		llIdentityContainer = (LinearLayout) v.findViewById(R.id.linear_layout_identity_container);
		tvIdentity = (TextView) v.findViewById(R.id.leads_identity);
		llLastname = (LinearLayout) v.findViewById(R.id.linear_layout_lastname);
		llFirstname = (LinearLayout) v.findViewById(R.id.linear_layout_firstname);
		llFunction = (LinearLayout) v.findViewById(R.id.linear_layout_function);
		llCompany = (LinearLayout) v.findViewById(R.id.linear_layout_company);
		llCountry = (LinearLayout) v.findViewById(R.id.linear_layout_country);
		llRegion = (LinearLayout) v.findViewById(R.id.linear_layout_region);
		llSign = (LinearLayout) v.findViewById(R.id.linear_layout_sign);
		llStoreCode = (LinearLayout) v.findViewById(R.id.linear_layout_store_code);
		llRPPS = (LinearLayout) v.findViewById(R.id.linear_layout_rpps);

		// Address
		llAddressContainer = (LinearLayout) v.findViewById(R.id.linear_layout_address_container);
		tvAddress = (TextView) v.findViewById(R.id.leads_address);
		llAddress = (LinearLayout) v.findViewById(R.id.linear_layout_address);
		llAddressExtra1 = (LinearLayout) v.findViewById(R.id.linear_layout_address_extra1);
		llAddressExtra2 = (LinearLayout) v.findViewById(R.id.linear_layout_address_extra2);

		// Phone
		llPhoneContainer = (LinearLayout) v.findViewById(R.id.linear_layout_phone_container);
		tvPhones = (TextView) v.findViewById(R.id.leads_phones);
		llPhone = (LinearLayout) v.findViewById(R.id.linear_layout_phone_normal);
		llPhoneExtra1 = (LinearLayout) v.findViewById(R.id.linear_layout_phone_extra1);
		llPhoneExtra2 = (LinearLayout) v.findViewById(R.id.linear_layout_phone_extra2);

		// Emails
		llEmailContainer = (LinearLayout) v.findViewById(R.id.linear_layout_email_container);
		tvEmails = (TextView) v.findViewById(R.id.leads_emails);
		llEmail = (LinearLayout) v.findViewById(R.id.linear_layout_email);
		llEmailExtra1 = (LinearLayout) v.findViewById(R.id.linear_layout_email_extra1);
		llEmailExtra2 = (LinearLayout) v.findViewById(R.id.linear_layout_email_extra2);

		// Comments
		tvComments = (TextView) v.findViewById(R.id.leads_comments);
		llComment1 = (LinearLayout) v.findViewById(R.id.linear_layout_comment_1);
		llComment2 = (LinearLayout) v.findViewById(R.id.linear_layout_comment_2);
		llComment3 = (LinearLayout) v.findViewById(R.id.linear_layout_comment_3);
		llComment4 = (LinearLayout) v.findViewById(R.id.linear_layout_comment_4);
		llComment5 = (LinearLayout) v.findViewById(R.id.linear_layout_comment_5);

		// Qualifiers
		tvQualifiers = (TextView) v.findViewById(R.id.leads_qualifiers);
		llQualifiers = (LinearLayout) v.findViewById(R.id.container_qualifiers);


		if (!isVCard()) {
			// Every row first holds the stored value, so saveValues writes back unchanged the
			// fields whose rows stay hidden or are not configured.
			getEditText(llFirstname).setText(leadsEnc.getFirstname());
			getEditText(llLastname).setText(leadsEnc.getLastname());
			getEditText(llFunction).setText(leadsEnc.getFunction());
			getEditText(llCompany).setText(leadsEnc.getCompany());
			getEditText(llAddress).setText(leadsEnc.getAddress());
			getEditText(llCountry).setText(leadsEnc.getCountry());
			getEditText(llEmail).setText(leadsEnc.getMail());
			getEditText(llPhone).setText(leadsEnc.getPhone());
			getEditText(llRegion).setText(leadsEnc.getRegion());
			getEditText(llSign).setText(leadsEnc.getSign());
			getEditText(llStoreCode).setText(leadsEnc.getStore_code());
			getEditText(llRPPS).setText(leadsEnc.getRpps());
			// Each configured field's type picks one row. A type not listed in the switch is
			// ignored, and a row whose type never appears keeps the visibility the layout gives
			// it.
			for (int i = 0; i < getLeadsQRCode().getLeadsQRCodeFieldsList().size(); i++) {
				final LeadsQRCodeFields leadsQRCodeFields = getLeadsQRCode().getLeadsQRCodeFieldsList().get(i);

				switch (leadsQRCodeFields.getType()) {
					case "badge":
						// The badge row never gets a text field. When shown, it may take a custom
						// label, and its value goes into the second child as plain text.
						if (leadsQRCodeFields.getIsDisplayed()) {
							llBadge.setVisibility(View.VISIBLE);
							if (!TextUtils.isEmpty(leadsQRCodeFields.getLabel()))
								getTextView(llBadge).setText(leadsQRCodeFields.getLabel());
							((TextView) llBadge.getChildAt(1)).setText(leadsEnc.getBadge());
						}
						break;
					case "firstname":
						displayEditText(llFirstname, leadsEnc.getFirstname(), leadsQRCodeFields);
						break;
					case "lastname":
						displayEditText(llLastname, leadsEnc.getLastname(), leadsQRCodeFields);
						break;
					case "function":
						displayEditText(llFunction, leadsEnc.getFunction(), leadsQRCodeFields);
						break;
					case "company":
						displayEditText(llCompany, leadsEnc.getCompany(), leadsQRCodeFields);
						break;
					case "address":
						// In this mode address, email and phone use only their main row and hide
						// both extra rows. A field that is not displayed hides its whole
						// container, header included.
						if (leadsQRCodeFields.getIsDisplayed()) {
							tvAddress.setVisibility(View.VISIBLE);
							displayEditText(llAddress, leadsEnc.getAddress(), leadsQRCodeFields);
							llAddressExtra1.setVisibility(View.GONE);
							llAddressExtra2.setVisibility(View.GONE);
						} else
							llAddressContainer.setVisibility(View.GONE);
						break;
					case "country":
						displayEditText(llCountry, leadsEnc.getCountry(), leadsQRCodeFields);
						break;
					case "email":
						if (leadsQRCodeFields.getIsDisplayed()) {
							tvEmails.setVisibility(View.VISIBLE);
							displayEditText(llEmail, leadsEnc.getMail(), leadsQRCodeFields);
							llEmailExtra1.setVisibility(View.GONE);
							llEmailExtra2.setVisibility(View.GONE);
						} else
							llEmailContainer.setVisibility(View.GONE);
						break;
					case "phone":
						if (leadsQRCodeFields.getIsDisplayed()) {
							tvPhones.setVisibility(View.VISIBLE);
							displayEditText(llPhone, leadsEnc.getPhone(), leadsQRCodeFields);
							llPhoneExtra1.setVisibility(View.GONE);
							llPhoneExtra2.setVisibility(View.GONE);
						} else
							llPhoneContainer.setVisibility(View.GONE);
						break;
					case "region":
						displayEditText(llRegion, leadsEnc.getRegion(), leadsQRCodeFields);
						break;
					case "sign":
						displayEditText(llSign, leadsEnc.getSign(), leadsQRCodeFields);
						break;
					case "store_code":
						displayEditText(llStoreCode, leadsEnc.getStore_code(), leadsQRCodeFields);
						break;
					case "rpps":
						displayEditText(llRPPS, leadsEnc.getRpps(), leadsQRCodeFields);
						break;
				}

				// Identity
				for (int j = 0; j < llIdentityContainer.getChildCount(); j++) {
					if (llIdentityContainer.getChildAt(j) instanceof LinearLayout && llIdentityContainer.getChildAt(j).getVisibility() == View.VISIBLE) {
						tvIdentity.setVisibility(View.VISIBLE);
						break;
					}
				}
			}
		} else {
			// The vcard layout is fixed. First name, function, company and all three address,
			// email and phone rows are shown and editable; last name, country, region, sign and
			// store code are hidden.
			displayEditText(llFirstname,  true, true);
			tvIdentity.setVisibility(View.VISIBLE);
			displayEditText(llLastname, false, false);
			displayEditText(llFunction, true, true);
			displayEditText(llCompany, true, true);
			displayEditText(llCountry, false, false);
			displayEditText(llRegion, false, false);
			displayEditText(llSign, false, false);
			displayEditText(llStoreCode, false, false);

			displayEditText(llAddress, true, true);
			displayEditText(llAddressExtra1, true, true);
			displayEditText(llAddressExtra2, true, true);
			displayEditText(llEmail,  true, true);
			displayEditText(llEmailExtra1,  true, true);
			displayEditText(llEmailExtra2,  true, true);
			displayEditText(llPhone,  true, true);
			displayEditText(llPhoneExtra1,  true, true);
			displayEditText(llPhoneExtra2,  true, true);

			// Firstname
			if (!TextUtils.isEmpty(leadsEnc.getName()))
				getEditText(llFirstname).setText(leadsEnc.getName());
			// Function
			if (!TextUtils.isEmpty(leadsEnc.getFunction()))
				getEditText(llFunction).setText(leadsEnc.getFunction());
			// Company
			if (!TextUtils.isEmpty(leadsEnc.getCompany()))
				getEditText(llCompany).setText(leadsEnc.getCompany());
			// Address
			if (!TextUtils.isEmpty(leadsEnc.getAddress())) {
				// Each entry is "type", char 30, "value". The first three entries fill the rows, one
				// per row, and each entry must contain char 30. The type is kept per slot so
				// saveValues can write it back unchanged; later entries are kept as stored.
				final String[] address_split = leadsEnc.getAddress().split(arrayFieldsSeparator);
				// The loop stops at three slots. For example, stored entries "A"+char30+"x" and
				// "B"+char30+"y" joined by char 29 give addressesType {"A","B",""}, fill the first
				// row with "x" and the second with "y", and leave the third row empty.
				for (int i = 0; i < address_split.length && i < addressesType.length; i++) {
					final String[] typeData_split = address_split[i].split(typeDataSeparator);

					addressesType[i] = typeData_split[0];
					if (i == 0)
						getEditText(llAddress).setText(typeData_split[1]);
					if (i == 1)
						getEditText(llAddressExtra1).setText(typeData_split[1]);
					if (i == 2)
						getEditText(llAddressExtra2).setText(typeData_split[1]);
				}
			}
			// Phones
			if (!TextUtils.isEmpty(leadsEnc.getPhone())) {
				final String[] phone_split = leadsEnc.getPhone().split(arrayFieldsSeparator);
				// Phones follow the same slot rules as addresses, with their types kept in
				// telsType.
				for (int i = 0; i < phone_split.length && i < telsType.length; i++) {
					final String[] typeData_split = phone_split[i].split(typeDataSeparator);
					telsType[i] = typeData_split[0];
					if (i == 0)
						getEditText(llPhone).setText(typeData_split[1]);
					if (i == 1)
						getEditText(llPhoneExtra1).setText(typeData_split[1]);
					if (i == 2)
						getEditText(llPhoneExtra2).setText(typeData_split[1]);
				}
			}
			// Emails
			if (!TextUtils.isEmpty(leadsEnc.getMail())) {
				final String[] mail_split = leadsEnc.getMail().split(arrayFieldsSeparator);
				for (int i = 0; i < mail_split.length && i < mailsType.length; i++) {
					final String[] typeData_split = mail_split[i].split(typeDataSeparator);
					mailsType[i] = typeData_split[0];
					if (i == 0)
						getEditText(llEmail).setText(typeData_split[1]);
					if (i == 1)
						getEditText(llEmailExtra1).setText(typeData_split[1]);
					if (i == 2)
						getEditText(llEmailExtra2).setText(typeData_split[1]);
				}
			}
		}

		// Binding a record clears any status left over from an earlier save or delete, since the
		// field is static.
		mStatus = STATUS.NONE;
	}

	@Override
	protected void initViews() {
		super.initViews();
		setDate();
		setComments();
		setQualifiers();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first means only this fragment's items appear: delete always, and
		// add-to-contacts only when the setting allows it. The host activity is cast to
		// GEBaseActivity to get the themed icons.
		menu.clear();
		if (getActivity() != null) {
			MenuItem miDelete = menu.add(0, R.id.menu_delete, 0, R.string.delete);
			miDelete.setIcon(((GEBaseActivity)getActivity()).getThemedDrawable(R.drawable.leads_ic_action_trash_holo_dark, R.drawable.leads_ic_action_trash_holo_light));
			miDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (LeadsSettings.getLeadsHasShareContact()) {
				MenuItem miAddContacts = menu.add(0, R.id.menu_add_contacts, 0, R.string.add_to_contacts);
				miAddContacts.setIcon(((GEBaseActivity) getActivity()).getThemedDrawable(R.drawable.ic_action_add_person_holo_dark, R.drawable.ic_action_add_person_holo_light));
				miAddContacts.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_add_contacts:
				addToContacts();
				break;
			case R.id.menu_delete:
				// The provider deletes by the encounter's own id. deleteLeadsEncounter clears the
				// modified flag before the back stack pops, so the onPause that follows does not
				// save the deleted record.
				deleteLeadsEncounter(String.valueOf(leadsEnc.getId()));
				getFragmentManager().popBackStack();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the contact from the stored encounter, not from the fields on screen. Edits that
	 * onPause has not saved yet are therefore left out.
	 */
	private void addToContacts() {

		if (leadsEnc == null) {
			Timber.e(new RuntimeException(), "Cannot find leads encounter");
		} else {
			String address="", mail1="", mail2="", phone1="", phone2="";

			if (isVCard()) {
				final String[] address_split;
				if (leadsEnc.getAddress() != null) {
					// For vcard data, only the value part is used: the first address, and the
					// first two mails and phones. Types are dropped, later entries are ignored,
					// and each entry used must contain char 30 for index 1 to exist.
					address_split = leadsEnc.getAddress().split(arrayFieldsSeparator);
					if (address_split.length > 0)
						address = address_split[0].split(typeDataSeparator)[1];
				}

				final String[] mail_split;
				if (leadsEnc.getMail() != null) {
					mail_split = leadsEnc.getMail().split(arrayFieldsSeparator);
					if (mail_split.length > 0)
						mail1 = mail_split[0].split(typeDataSeparator)[1];
					if (mail_split.length > 1)
						mail2 = mail_split[1].split(typeDataSeparator)[1];
				}

				final String[] phone_split;
				if (leadsEnc.getPhone() != null) {
					phone_split = leadsEnc.getPhone().split(arrayFieldsSeparator);
					if (phone_split.length > 0)
						phone1 = phone_split[0].split(typeDataSeparator)[1];
					if (phone_split.length > 1)
						phone2 = phone_split[1].split(typeDataSeparator)[1];
				}

			} else {
				// For custom data, each field is taken whole as one value, so mail2 and phone2
				// stay empty.
				if (leadsEnc.getAddress() != null )
					address = leadsEnc.getAddress();

				if (leadsEnc.getMail() != null)
					mail1 = leadsEnc.getMail();

				if (leadsEnc.getPhone() != null)
					phone1 = leadsEnc.getPhone();
			}

			// Empty or null name, company, function and badge are passed as "", so the intent
			// builder always gets strings for those four.
			final Intent intent = IntentUtils.makeAddContactIntent(
					TextUtils.isEmpty(leadsEnc.getName()) ? "" : leadsEnc.getName(),
					TextUtils.isEmpty(leadsEnc.getCompany()) ? "" : leadsEnc.getCompany(),
					mail1,
					mail2,
					phone1,
					phone2,
					address,
					TextUtils.isEmpty(leadsEnc.getFunction()) ? "" : leadsEnc.getFunction(),
					null,
					null,
					TextUtils.isEmpty(leadsEnc.getBadge()) ? "" : leadsEnc.getBadge()
			);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the flag after saving means a later pause with no new edits does not save
		// again.
		if (wasModified()) {
			saveValues();
			setWasModified(false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void setDate() {
		// A null date leaves the date row as the layout has it. Otherwise the date is formatted
		// with the default locale's date-time format.
		if (leadsEnc.getDate() != null)
			((TextView) llDate.getChildAt(1)).setText(DateFormat.getDateTimeInstance().format(leadsEnc.getDate()));
	}

	private void setComments() {
		// Both lists are indexed 0 to 4, so row i shows comment i+1.
		final List<LinearLayout> listLinearLayout = Arrays.asList(llComment1, llComment2, llComment3, llComment4, llComment5);
		final List<String> listLeadsEncComments = Arrays.asList(leadsEnc.getComment1(), leadsEnc.getComment2(), leadsEnc.getComment3(), leadsEnc.getComment4(), leadsEnc.getComment5());

		for (int i = 0; i < MAX_COMMENTS; i++) {
			// Only the first getComments() rows are shown and editable. With 2, rows 1 and 2 show
			// as "Comment 1" and "Comment 2", and rows 3 to 5 are hidden. Hidden rows are not
			// filled from the encounter, yet saveValues still reads all five.
			if (i < getLeadsSettings().getComments()) {
				final TextView tvLabel = getTextView(listLinearLayout.get(i));
				final EditText etContent = getEditText(listLinearLayout.get(i));

				displayEditText(listLinearLayout.get(i), true, true);
				etContent.setText(listLeadsEncComments.get(i));
				tvLabel.setText(getResources().getString(R.string.comment_x, i + 1));
			} else {
				displayEditText(listLinearLayout.get(i), false, false);
			}
		}

		// The header is hidden only when the count is exactly zero.
		if (getLeadsSettings().getComments() == 0)
			tvComments.setVisibility(View.GONE);
	}

	/**
	 * Each editable call registers this fragment as a text watcher once more. The read-only path
	 * changes colours and turns off click and focus, but registers no watcher.
	 */
	public void setEditable(final EditText editText, boolean editable) {
		if (editable) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				editText.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_edit_text_material));
			else
				editText.setBackground(getResources().getDrawable(R.drawable.abc_edit_text_material));
			editText.setTextColor(Color.parseColor("#000000"));
			editText.addTextChangedListener(this);
		} else {
			editText.setBackgroundColor(Color.parseColor("#ffffff"));
			editText.setTextColor(Color.parseColor("#757575"));
			editText.setClickable(false);
			editText.setFocusable(false);
		}
	}

	/**
	 * This variant ignores the stored value and the QR code flags; the caller decides visibility
	 * and editability directly.
	 */
	public void displayEditText(LinearLayout linearLayout, boolean display, boolean editable) {
		final EditText editText = getEditText(linearLayout);

		if (display) {
			linearLayout.setVisibility(View.VISIBLE);
			setEditable(editText, editable);
		} else
			linearLayout.setVisibility(View.GONE);
	}

	/**
	 * Label and value are written only when non-empty. An empty value keeps whatever bindViews put
	 * in the field first.
	 */
	public void displayEditText(LinearLayout linearLayout, String data, String label, boolean display, boolean editable, boolean inQRCode) {

		final TextView textView = getTextView(linearLayout);
		final EditText editText = getEditText(linearLayout);

		if (!shouldDisplay(data, display, editable, inQRCode)) {
			linearLayout.setVisibility(View.GONE);
		} else {
			linearLayout.setVisibility(View.VISIBLE);
			setEditable(editText, editable);
			if (!TextUtils.isEmpty(label))
				textView.setText(label);
			if (!TextUtils.isEmpty(data))
				editText.setText(data);
		}
	}

	public void displayEditText(LinearLayout linearLayout, String data, LeadsQRCodeFields leadsQRCodeFields) {
		displayEditText(linearLayout, data, leadsQRCodeFields.getLabel(), leadsQRCodeFields.getIsDisplayed(), leadsQRCodeFields.getIsEditable(), leadsQRCodeFields.getIsInQrcode());
	}

	/**
	 * For example, display true, editable false, inQRCode false and offline gives hidden. display
	 * true, inQRCode true, editable false with empty data gives hidden. An editable field shows
	 * even when its data is empty.
	 */
	private boolean shouldDisplay(String data, boolean display, boolean editable, boolean inQRCode) {
		return display && (inQRCode || editable || (mIsOnline)) &&  (!TextUtils.isEmpty(data) || editable) ;
	}

	private void setQualifiers() {
		llQualifiers.removeAllViews();

		// Every qualifier stored for this event's session is listed, in the query's default order.
		final LeadsQualifierQualifiersDao qualifiersDao = Application.getInstance().getDaoSession(getEventID()).getLeadsQualifierQualifiersDao();
		final List<LeadsQualifierQualifiers> qualifiersList = qualifiersDao.queryBuilder().build().list();

		// The header shows only when at least one qualifier exists; otherwise it keeps its layout
		// visibility.
		if (qualifiersList.size() > 0)
			tvQualifiers.setVisibility(View.VISIBLE);

		for (int i = 0; i < qualifiersList.size(); i++) {
			final LeadsQualifierQualifiers lq = qualifiersList.get(i);

			final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

			final LeadsCheckableLinearLayout checkableLinearLayout = (LeadsCheckableLinearLayout) layoutInflater.inflate(R.layout.leads_include_checkable_linearlayout, llQualifiers, false);
			final TextView tv = (TextView) checkableLinearLayout.findViewById(R.id.checkable_linearlayout_text);
			tv.setText(lq.getValue());

			// The stored ids are split on char 29, and a row is checked when one of them equals
			// this qualifier's id as a string.
			if (leadsEnc.getQualifiersId() != null) {
				for (String qualifier : leadsEnc.getQualifiersId().split(arrayFieldsSeparator)) {
					if (qualifier.equals(String.valueOf(lq.get_id()))) {
						checkableLinearLayout.setChecked(true);
						break;
					}
				}
			}

			// The tag stores the id and the checked state, for example "12_false". Clicks compare
			// against this recorded state, and saveValues rewrites it.
			checkableLinearLayout.setTag(lq.get_id() + "_" + String.valueOf(checkableLinearLayout.isChecked()));
			checkableLinearLayout.setOnClickListener(mOnQualifierClickListener);

			llQualifiers.addView(checkableLinearLayout);
		}
	}

	/**
	 * Compares the checked state the view reports at click time with the state in the tag, then
	 * records the new state. Once the flag is true it stays true until a save or delete clears it.
	 */
	private View.OnClickListener mOnQualifierClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final LeadsCheckableLinearLayout view = (LeadsCheckableLinearLayout) v;
			String tag = (String) view.getTag();
			// The tag is split on "_": the first part is the id and the second parses as the
			// boolean state.
			String id = tag.split("_")[0];
			boolean isChecked = Boolean.parseBoolean(tag.split("_")[1]);

			if (!wasModified()) {
				if (view.isChecked() == isChecked)
					setWasModified(false);
				else
					setWasModified(true);
			}

			view.setTag(id + "_" + String.valueOf(view.isChecked()));
		}
	};

	public LeadsEncounter getLeadsEncounter(String id) {
		return getProvider().getLeadsEncounterById(id);
	}

	/**
	 * The flag is cleared first so the pause that follows a delete does not save the removed
	 * record. The licence task gets the bundle's encounterId, while the provider gets the id
	 * string passed in.
	 */
	public void deleteLeadsEncounter(String id) {
		setWasModified(false);
		mStatus = STATUS.DELETE_ENC;
		LeadsLicenceTask.deleteLeads(encounterId, getEventID());
		getProvider().deleteLeadsEncounterById(id);
	}

	/**
	 * Every row's text is written into leadsEnc, with empty text stored as "". Then comments and
	 * qualifiers are written, the encounter is persisted, and the leads list is refreshed.
	 */
	public void saveValues() {
		mStatus = STATUS.SAVE_VALUES;
		final LeadsEncounter enc = leadsEnc;
		// In vcard mode this row was filled from getName, but its text is written back through
		// setFirstname.
		enc.setFirstname(TextUtils.isEmpty(getEditText(llFirstname).getText()) ? "" : getEditText(llFirstname).getText().toString());
		enc.setFunction(TextUtils.isEmpty(getEditText(llFunction).getText()) ? "" : getEditText(llFunction).getText().toString());
		enc.setCompany(TextUtils.isEmpty(getEditText(llCompany).getText()) ? "" : getEditText(llCompany).getText().toString());

		if (isVCard()) {
			// Blank rows are dropped, so later entries move up. With rows "x", "", "z", types
			// {A,B,C} and five stored entries, the list becomes "A"+char30+"x", then
			// "C"+char30+"z", then stored entries 4 and 5, all joined by char 29.
			final ArrayList<String> addresses = new ArrayList<>();
			if (!TextUtils.isEmpty(getEditText(llAddress).getText().toString().trim()))
				addresses.add(addressesType[0] + typeDataSeparator + removeTypeDataDelimiter(getEditText(llAddress).getText().toString()));
			if (!TextUtils.isEmpty(getEditText(llAddressExtra1).getText().toString().trim()))
				addresses.add(addressesType[1] + typeDataSeparator + removeTypeDataDelimiter(getEditText(llAddressExtra1).getText().toString()));
			if (!TextUtils.isEmpty(getEditText(llAddressExtra2).getText().toString().trim()))
				addresses.add(addressesType[2] + typeDataSeparator + removeTypeDataDelimiter(getEditText(llAddressExtra2).getText().toString()));
			// extraEntries must read the stored value before setAddress replaces it on the next
			// line; otherwise the entries past the third would be lost. The same order holds for
			// phones and mails below.
			addresses.addAll(extraEntries(enc.getAddress()));
			enc.setAddress(CollectionsUtils.join(arrayFieldsSeparator, addresses));

			final ArrayList<String> tels = new ArrayList<>();
			if (!TextUtils.isEmpty(getEditText(llPhone).getText().toString().trim()))
				tels.add(telsType[0] + typeDataSeparator + removeTypeDataDelimiter(getEditText(llPhone).getText().toString()));
			if (!TextUtils.isEmpty(getEditText(llPhoneExtra1).getText().toString().trim()))
				tels.add(telsType[1] + typeDataSeparator + removeTypeDataDelimiter(getEditText(llPhoneExtra1).getText().toString()));
			if (!TextUtils.isEmpty(getEditText(llPhoneExtra2).getText().toString().trim()))
				tels.add(telsType[2] + typeDataSeparator + removeTypeDataDelimiter(getEditText(llPhoneExtra2).getText().toString()));
			tels.addAll(extraEntries(enc.getPhone()));
			enc.setPhone(CollectionsUtils.join(arrayFieldsSeparator, tels));

			final ArrayList<String> mails = new ArrayList<>();
			if (!TextUtils.isEmpty(getEditText(llEmail).getText().toString().trim()))
				mails.add(mailsType[0] + typeDataSeparator + removeTypeDataDelimiter(getEditText(llEmail).getText().toString()));
			if (!TextUtils.isEmpty(getEditText(llEmailExtra1).getText().toString().trim()))
				mails.add(mailsType[1] + typeDataSeparator + removeTypeDataDelimiter(getEditText(llEmailExtra1).getText().toString()));
			if (!TextUtils.isEmpty(getEditText(llEmailExtra2).getText().toString().trim()))
				mails.add(mailsType[2] + typeDataSeparator + removeTypeDataDelimiter(getEditText(llEmailExtra2).getText().toString()));
			mails.addAll(extraEntries(enc.getMail()));
			enc.setMail(CollectionsUtils.join(arrayFieldsSeparator, mails));

		} else {
			// Custom mode stores each field as one plain string, and rows that were never shown
			// still hold the value bindViews loaded.
			enc.setLastname(TextUtils.isEmpty(getEditText(llLastname).getText()) ? "" : getEditText(llLastname).getText().toString());
			enc.setAddress(TextUtils.isEmpty(getEditText(llAddress).getText()) ? "" : getEditText(llAddress).getText().toString());
			enc.setCountry(TextUtils.isEmpty(getEditText(llCountry).getText()) ? "" : getEditText(llCountry).getText().toString());
			enc.setRegion(TextUtils.isEmpty(getEditText(llRegion).getText()) ? "" : getEditText(llRegion).getText().toString());
			enc.setSign(TextUtils.isEmpty(getEditText(llSign).getText()) ? "" : getEditText(llSign).getText().toString());
			enc.setStore_code(TextUtils.isEmpty(getEditText(llStoreCode).getText()) ? "" : getEditText(llStoreCode).getText().toString());
			enc.setRpps(TextUtils.isEmpty(getEditText(llRPPS).getText()) ? "" : getEditText(llRPPS).getText().toString());
			enc.setPhone(TextUtils.isEmpty(getEditText(llPhone).getText()) ? "" : getEditText(llPhone).getText().toString());
			enc.setMail(TextUtils.isEmpty(getEditText(llEmail).getText()) ? "" : getEditText(llEmail).getText().toString());
		}

		// All five comment rows are written, including those setComments hid.
		enc.setComment1(TextUtils.isEmpty(getEditText(llComment1).getText()) ? "" : getEditText(llComment1).getText().toString());
		enc.setComment2(TextUtils.isEmpty(getEditText(llComment2).getText()) ? "" : getEditText(llComment2).getText().toString());
		enc.setComment3(TextUtils.isEmpty(getEditText(llComment3).getText()) ? "" : getEditText(llComment3).getText().toString());
		enc.setComment4(TextUtils.isEmpty(getEditText(llComment4).getText()) ? "" : getEditText(llComment4).getText().toString());
		enc.setComment5(TextUtils.isEmpty(getEditText(llComment5).getText()) ? "" : getEditText(llComment5).getText().toString());

		ArrayList<String> checkedQualifierIds = new ArrayList<>();
		// Each row's tag is reset to the checked state now being saved, so later clicks compare
		// against it. updateQualifier runs for every row whether or not it is checked, and the
		// checked ids are collected in row order.
		for (int i = 0; i < llQualifiers.getChildCount(); i++) {
			LeadsCheckableLinearLayout item = (LeadsCheckableLinearLayout) llQualifiers.getChildAt(i);
			String tag = (String) item.getTag();
			String id = tag.split("_")[0];

			item.setTag(id + "_" + String.valueOf(item.isChecked()));

			getProvider().updateQualifier(id);

			if (item.isChecked())
				checkedQualifierIds.add(id);
		}
		enc.setQualifiersIdArray(checkedQualifierIds);


		// The encounter is persisted first, and then LeadsLeadsFragment is told statically to
		// rebuild its list.
		getProvider().updateLeadsEncounter(enc);

		LeadsLeadsFragment.setLeadsList();
	}

	private TextView getTextView(LinearLayout linearLayout) {
		// Returns child 0 when child 1 is a TextView, which includes an EditText. Otherwise it
		// returns a new TextView that is not in the layout, so labels set on it never show.
		return linearLayout.getChildAt(1) instanceof TextView ? (TextView) linearLayout.getChildAt(0) : new TextView(getActivity());
	}

	private EditText getEditText(LinearLayout linearLayout) {
		// A row without an EditText as its second child gets a new, detached EditText on every
		// call. Text set on it is lost, and a read from it returns empty text.
		return linearLayout.getChildAt(1) instanceof EditText ? (EditText) linearLayout.getChildAt(1) : new EditText(getActivity());
	}

	/**
	 * Snapshot taken by beforeTextChanged that onTextChanged compares against.
	 */
	String textBeforeChange = "";

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Records the whole text before each edit, for the comparison in onTextChanged.
		textBeforeChange = String.valueOf(s);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!wasModified()) {
			// A change counts only once the screen is resumed, so filling the fields during bind
			// doesn't mark the lead modified, while typing into an empty field or clearing one does.
			if (!String.valueOf(s).equals(textBeforeChange) && isResumed()) {
				setWasModified(true);
				// After the flag is set, the outer check skips further comparisons until a save
				// clears it.
				textBeforeChange = "";
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	/**
	 * The per-slot types default to "", so an entry typed into an empty vcard slot is saved as ""
	 * + char30 + value.
	 */
	String[] addressesType = new String[]{"", "", ""};
	String[] telsType = new String[]{"", "", ""};
	String[] mailsType = new String[]{"", "", ""};

	public void setWasModified(boolean wasModified) {
		mWasModified = wasModified;
	}

	public boolean wasModified() {
		return mWasModified;
	}

	/**
	 * Returns true only for the type "vcard"; "custom" and every other type give false. The QR
	 * code type is re-read on each call.
	 */
	private boolean isVCard() {
		boolean resp = false;
		if (getLeadsQRCode().getType().equals("vcard")) {
			resp = true;
		} else if (getLeadsQRCode().getType().equals("custom")) {
			resp = false;
		}
		return resp;
	}

	/** The stored entries past the three rows, which saveValues keeps after the rows' entries. */
	private List<String> extraEntries(String stored) {
		// For example, seven stored entries give entries 4 to 7. Three or fewer, or an empty
		// value, give an empty list.
		final String[] split = TextUtils.isEmpty(stored) ? new String[0] : stored.split(arrayFieldsSeparator);
		return split.length > 3 ? Arrays.asList(split).subList(3, split.length) : new ArrayList<String>();
	}

	private String removeTypeDataDelimiter(String typeData) {
		// Every char 30 and char 29 is removed, not just those at the ends, and then the
		// surrounding whitespace is trimmed.
		return typeData.replace(typeDataSeparator, "").replace(arrayFieldsSeparator, "").trim();
	}
}
