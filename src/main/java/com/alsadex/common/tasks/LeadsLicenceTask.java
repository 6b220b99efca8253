/*
 * Synchronizes lead data with the V4 leads service in two separate ways. An instance run as a
 * GETask fetches the server's leads, parses the response into the current event's database inside
 * one transaction, and posts the resulting encounter count on the EventBus. The static methods
 * instead queue lead, delete and qualifier changes in one shared static SyncLeadsList and call
 * getSendLeadsRequest. That method sends the whole queue and empties it when a network is present,
 * and otherwise keeps it for a later call. Static mResponse, mListener and mFromQualifiersList are
 * shared across calls, so getSyncLeadsRequest must store a response before parseResponse reads it,
 * and results are 1 for success, 2 for errors, 3 for a network failure while offline and 4 for
 * server errors in the static methods or a missing event id.
 */
package com.alsadex.common.tasks;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alsadex.Application;
import com.alsadex.common.busevents.leads.LeadsEncSynchronizedEvent;
import com.alsadex.dao.DaoSession;
import com.alsadex.exceptions.LeadsAuthErrorException;
import com.alsadex.exceptions.LeadsDisabledException;
import com.alsadex.exceptions.LeadsServerErrorException;
import com.alsadex.exceptions.UnknownEventException;
import com.alsadex.libs.eventbus.de.greenrobot.event.EventBus;
import com.alsadex.mappers.v4.LeadsResponseParser;
import com.alsadex.models.LeadsEncounter;
import com.alsadex.models.LeadsQRCode;
import com.alsadex.models.LeadsQualifierQualifiers;
import com.alsadex.models.LeadsSettings;
import com.alsadex.models.SyncLeads;
import com.alsadex.models.SyncLeadsList;
import com.alsadex.models.SyncLeadsQualifiers;
import com.alsadex.modules.leads.LeadsModuleFragment;
import com.alsadex.modules.leads.LeadsQualifierFragment;
import com.alsadex.providers.moduleproviders.LeadsModuleProvider;
import com.alsadex.requesters.v4.V4ServiceWrapper;
import com.alsadex.utils.CollectionsUtils;
import com.alsadex.utils.JacksonUtils;
import com.alsadex.utils.NetworkUtils;

import hugo.weaving.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class LeadsLicenceTask extends GETask {

	/**
	 * Leads to upload, serialized under the JSON name syncLeads; it may be null, in which case
	 * collectBadges adds nothing.
	 */
	@JsonProperty("syncLeads")
	private List<SyncLeads> mSyncLeadsList;

	/**
	 * Last fetched leads response, written by getSyncLeadsRequest and read by parseResponse; it is
	 * excluded from JSON and shared by all instances.
	 */
	@JsonIgnore
	public static Response mResponse;

	/**
	 * syncLeads and deleteLeads set this to false. getSendLeadsRequest resets it to true, so only
	 * offline calls that did not come through those two refresh the qualifier fragment.
	 */
	@JsonIgnore
	public static boolean mFromQualifiersList = true;

	/**
	 * Listener handed to each LeadsResponseParser that parseResponse creates; set through
	 * setLeadsEncSynchronizedEventListener.
	 */
	public static LeadsEncSynchronizedEvent mListener;

	/**
	 * Queue of pending lead and qualifier changes shared by every static method;
	 * getSendLeadsRequest replaces it with a fresh list after each online pass that does not
	 * throw, so an offline change stays queued until then.
	 */
	private static SyncLeadsList syncLeadsList = new SyncLeadsList();


	public LeadsLicenceTask() {

	}

	/**
	 * Task without leads to upload; the JSON root built from it is an empty object.
	 */
	public LeadsLicenceTask(long eventId) {
		this(eventId, null);
	}

	public LeadsLicenceTask(long eventId, List<SyncLeads> syncLeadsList) {
		super(eventId, false);
		mSyncLeadsList = syncLeadsList;
	}


	public List<SyncLeads> getSyncLeads() {
		return mSyncLeadsList;
	}

	public void setSyncLeads(List<SyncLeads> badges) {
		this.mSyncLeadsList = badges;
	}

	/**
	 * Returns 4 without any request when the task has no event id. Otherwise it builds the JSON of
	 * mSyncLeadsList and fetches the leads. On a successful fetch it returns the parse result,
	 * posting the encounter count whether parsing succeeded or not.
	 */
	@Override
	protected int internalExecute(Context context) {

		final long eventId = getEventId();
		if (eventId == 0) {
			return 4;
		}

		ObjectMapper mapper = JacksonUtils.buildObjectMapper();
		ObjectNode rootNode = mapper.createObjectNode();

		collectBadges(rootNode);

		String stringLead = rootNode.toString();

		int result = getSyncLeadsRequest(context, eventId, stringLead);
		if(result == 1){
			result = parseResponse();
			// The count comes from the database of the application's current event, the same one
			// parseResponse writes to.
			DaoSession session = Application.getInstance().getDaoSession(Application.getInstance().getEventId());
			List<LeadsEncounter> list = session.getLeadsEncounterDao().queryBuilder().build().list();
			EventBus.getDefault().post(new LeadsModuleFragment.LeadsCount(list.size()));
		}

		return result;
	}

	/**
	 * Writes one JSON object per queued lead into a leads array, e.g.
	 * {"leads":[{"badge_id":"B1","comments":[...],"delete":true}]} for a deletion; nothing is
	 * added for a null or empty list.
	 */
	@DebugLog
	private void collectBadges(ObjectNode rootNode) {
		if (!CollectionsUtils.isEmpty(mSyncLeadsList)) {

			ArrayNode badgeList = rootNode.putArray("leads");

			for (int i = 0; i < mSyncLeadsList.size(); i++) {
				ObjectNode syncLead = badgeList.addObject();

				syncLead.put("badge_id", mSyncLeadsList.get(i).getBadgeId());
				ArrayNode commentNode = syncLead.putArray("comments");
				// Each lead must carry at least five comments; exactly the first five are sent, in
				// order.
				commentNode.add(mSyncLeadsList.get(i).getComments().get(0));
				commentNode.add(mSyncLeadsList.get(i).getComments().get(1));
				commentNode.add(mSyncLeadsList.get(i).getComments().get(2));
				commentNode.add(mSyncLeadsList.get(i).getComments().get(3));
				commentNode.add(mSyncLeadsList.get(i).getComments().get(4));

                // A deleted lead sends only its badge, comments and delete flag; any other lead
                // gets a content object with its scan date and contact fields instead.
                if (mSyncLeadsList.get(i).getDelete())
                    syncLead.put("delete", mSyncLeadsList.get(i).getDelete());
				
				else {
                    ObjectNode contentNode = syncLead.putObject("content");
                    contentNode
                        .put("date_scan", mSyncLeadsList.get(i).getSyncLeadsContent().getDate_scan())
                        .put("lastname", mSyncLeadsList.get(i).getSyncLeadsContent().getLastname())
                        .put("firstname", mSyncLeadsList.get(i).getSyncLeadsContent().getFirstname())
                        .put("function", mSyncLeadsList.get(i).getSyncLeadsContent().getFunction())
                        .put("company", mSyncLeadsList.get(i).getSyncLeadsContent().getCompany())
                        .put("country", mSyncLeadsList.get(i).getSyncLeadsContent().getCountry())
                        .put("phone", mSyncLeadsList.get(i).getSyncLeadsContent().getPhone())
                        .put("email", mSyncLeadsList.get(i).getSyncLeadsContent().getEmail())
                        .put("region", mSyncLeadsList.get(i).getSyncLeadsContent().getRegion())
                        .put("sign", mSyncLeadsList.get(i).getSyncLeadsContent().getSign())
                        .put("store_code", mSyncLeadsList.get(i).getSyncLeadsContent().getStore_code());
                }
			}
		}
	}


	/**
	 * Fetches the leads into mResponse and returns 1, or 2 when the service throws one of the four
	 * leads exceptions; an IOException while reading the body is only printed and still gives 1.
	 */
	@DebugLog
	private int getSyncLeadsRequest(final Context context, final long eventId, final String Badges) {

		int result;
        result = 1;

		Timber.d("Sending leads...");

		try {

            mResponse = Application.getInstance().getJacksonV4Service(eventId).getSyncLeads();

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(mResponse.getBody().in()));
                StringBuilder out = new StringBuilder();
                String newLine = System.getProperty("line.separator");
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line);
                    out.append(newLine);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch(LeadsDisabledException e){
			result = 2;
			Timber.e(e, "Leads is disabled");
		} catch(LeadsServerErrorException e){
			result = 2;
			Timber.e(e, "An error occurred");
		} catch(LeadsAuthErrorException e){
			result = 2;
			Timber.e(e, "Authentication error");
		} catch(UnknownEventException e){
			result = 2;
			Timber.e(e, "Unknown event %d", eventId);
		}

		return result;
	}


	/**
	 * Parses mResponse into the database of the application's current event and returns 1 after a
	 * full parse. It returns 2 when there is no response or body, or when the parser throws; that
	 * exception is caught inside the callable, so it never reaches callInTxNoException.
	 */
	public static int parseResponse() {

		final long eventId = Application.getInstance().getEventId();
		if(mResponse == null || mResponse.getBody() == null) {
			Timber.e("Leads response null for event %d", eventId);
			return 2;
		}

		final DaoSession session = Application.getInstance().getDaoSession(eventId);
		return session.callInTxNoException(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {

				try{
					// The parser gets the body length and the same session and event id that the
					// transaction uses.
					final LeadsResponseParser lrp = new LeadsResponseParser(mResponse.getBody().length(), session, eventId);
					lrp.setLeadsEncSynchronizedEventListener(mListener);
					lrp.parse(mResponse.getBody().in());

					return 1;
				} catch (Exception e) {
					Timber.e(e, "Cannot parse leads response");
					return 2;
				}
			}
		});
	}

	/**
	 * Queues an add or update for one scanned lead after dropping a queued entry with the same
	 * badge key, then tries to send the queue. Returns 2 for disabled, auth or unknown event
	 * errors, 4 for server errors, and 3 for a RetrofitError while offline; a RetrofitError with a
	 * network present still returns 1.
	 */
	public static int syncLeads(LeadsEncounter leadsEncounter, long eventId) {
		int result;
		result = 1;
		// Keeps getSendLeadsRequest from refreshing the qualifier fragment when offline; if an
		// exception skips that call, the flag stays false until a later send or offline call
		// resets it.
		mFromQualifiersList = false;
		try{

			deleteSyncLeadsIfExists(leadsEncounter, eventId);

			SyncLeads syncLeads = new SyncLeads();

            // vcard codes key the lead by its local encounter id and others by the scanned badge;
            // deleteSyncLeadsIfExists uses the same rule, so the keys match.
            if(LeadsQRCode.getQRCodeType().equals("vcard"))
                syncLeads.setBadgeId(String.valueOf(leadsEncounter.getId()));
            else
                syncLeads.setBadgeId(leadsEncounter.getBadge());

			SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa");
			syncLeads.setComments(leadsEncounter.getComments());

            Date scan_date = leadsEncounter.getDate();
            // Milliseconds to whole seconds, e.g. 1700000000123 ms gives "1700000000"; a lead without
            // a date sends none.
            String ts = scan_date == null ? null : String.valueOf(scan_date.getTime() / 1000);
            syncLeads.getSyncLeadsContent().setDate_scan(ts);
			syncLeads.getSyncLeadsContent().setFunction(leadsEncounter.getFunction());
			syncLeads.getSyncLeadsContent().setCompany(leadsEncounter.getCompany());

            // vcard leads send name, addresses, tels and mails as vCard fields, while other codes
            // send the separate contact fields.
            if(LeadsQRCode.getQRCodeType().equals("vcard")){
                syncLeads.getSyncLeadsContent().setName(leadsEncounter.getName());
                syncLeads.getSyncLeadsContent().setVCardAddresses(leadsEncounter.getAddress());
                syncLeads.getSyncLeadsContent().setTels(leadsEncounter.getPhone());
                syncLeads.getSyncLeadsContent().setMails(leadsEncounter.getMail());

            }else{

                syncLeads.getSyncLeadsContent().setLastname(leadsEncounter.getLastname());
                syncLeads.getSyncLeadsContent().setFirstname(leadsEncounter.getFirstname());
                syncLeads.getSyncLeadsContent().setAddress(leadsEncounter.getAddress());
                syncLeads.getSyncLeadsContent().setCountry(leadsEncounter.getCountry());
                syncLeads.getSyncLeadsContent().setPhone(leadsEncounter.getPhone());
                syncLeads.getSyncLeadsContent().setEmail(leadsEncounter.getMail());
                syncLeads.getSyncLeadsContent().setRegion(leadsEncounter.getRegion());
                syncLeads.getSyncLeadsContent().setSign(leadsEncounter.getSign());
                syncLeads.getSyncLeadsContent().setStore_code(leadsEncounter.getStore_code());
                syncLeads.getSyncLeadsContent().setRPPS(leadsEncounter.getRpps());
            }

			syncLeads.setQualifiers(leadsEncounter.getQualifiersIdArray());

			syncLeadsList.addSyncLeads(syncLeads);

			getSendLeadsRequest(eventId);
		} catch(LeadsDisabledException e){
			result = 2;
			Timber.e(e, "Leads is disabled");
		} catch(LeadsServerErrorException e){
			// Server errors give 4 here, while getSyncLeadsRequest maps them to 2.
			result = 4;
			Timber.e(e, "An error occurred");
		} catch(LeadsAuthErrorException e){
			result = 2;
			Timber.e(e, "Authentication error");
		} catch(UnknownEventException e){
			result = 2;
			Timber.e(e, "Unknown event %d", eventId);
		}  catch (RetrofitError e) {
			if (!NetworkUtils.hasNetwork()) {
				Timber.w(e, "Network error");
				result = 3;
			}
		}
		return result;
	}


	/**
	 * Queues a delete for the given badge key after dropping a queued entry for it, then tries to
	 * send; the result codes match syncLeads.
	 */
	public static int deleteLeads(String badge, long eventId) {
		int result;
		result = 1;
		mFromQualifiersList = false;

		try{

			deleteSyncLeadsIfExists(badge, eventId);

			// Built with true, unlike the entries from syncLeads, and carrying only the badge id.
			SyncLeads syncLeads = new SyncLeads(true);
			syncLeads.setBadgeId(badge);

			syncLeadsList.addSyncLeads(syncLeads);

			getSendLeadsRequest(eventId);
		} catch(LeadsDisabledException e){
			result = 2;
			Timber.e(e, "Leads is disabled");
		} catch(LeadsServerErrorException e){
			result = 4;
			Timber.e(e, "An error occurred");
		} catch(LeadsAuthErrorException e){
			result = 2;
			Timber.e(e, "Authentication error");
		} catch(UnknownEventException e){
			result = 2;
			Timber.e(e, "Unknown event %d", eventId);
		}  catch (RetrofitError e) {
			if (!NetworkUtils.hasNetwork()) {
				Timber.w(e, "Network error");
				result = 3;
			}
		}
		return result;
	}

	/**
	 * Offline, nothing is sent and the queue is kept; the qualifier fragment is refreshed only
	 * while the flag is true, otherwise the flag is just reset for the next call. Online, a
	 * non-empty queue is sent in one request and then replaced by an empty list.
	 */
	public static void getSendLeadsRequest(long eventId) {
		if (!NetworkUtils.hasNetwork()) { // update only the qualifier offline

			if(mFromQualifiersList){
				LeadsQualifierFragment.setQualifiersList();
				LeadsQualifierFragment.updateData();
			}
			else{
				mFromQualifiersList = true;
			}

		} else { // send all sync leads saved
			// An empty queue sends nothing but still gets replaced, and the flag is still reset.
			if (syncLeadsList.getSyncLeadsList().size() > 0 || syncLeadsList.getSyncLeadsQualifiersList().size() > 0) {
                boolean isProfileMode = false;
                LeadsSettings leadsSettings = LeadsModuleProvider.getInstance().getLeadsSettings();
                // Settings mode "profil" selects the profile variant of the service; missing
                // settings or any other mode use the default.
                if (leadsSettings != null && "profil".equals(leadsSettings.getMode())) {
                    isProfileMode = true;
                }

				V4ServiceWrapper v4sw = Application.getInstance().getJacksonV4Service(eventId, isProfileMode);
				// If sendLeads throws, the two resets below are skipped, so the queue survives for
				// the next attempt and the exception reaches the caller's catch blocks.
				v4sw.sendLeads(syncLeadsList);
			}
			syncLeadsList = new SyncLeadsList();
			mFromQualifiersList = true;
		}

	}

	/**
	 * Picks the queue key with the same vcard rule as syncLeads, then removes entries with that
	 * key.
	 */
	public static void deleteSyncLeadsIfExists(LeadsEncounter leadsEncounter ,long eventId) {
        if(LeadsQRCode.getQRCodeType().equals("vcard"))
		    deleteSyncLeadsIfExists(String.valueOf(leadsEncounter.getId()), eventId);
        else
            deleteSyncLeadsIfExists(leadsEncounter.getBadge(), eventId);
	}

	/**
	 * Removes queued lead entries whose badge id equals badge_id, so a queued change for the badge
	 * is dropped before a newer one is added.
	 */
	public static void deleteSyncLeadsIfExists(String badge_id, long eventId) {
		for(int i = 0; i < syncLeadsList.getSyncLeadsList().size(); i++){
			if(syncLeadsList.getSyncLeadsList().get(i).getBadgeId().equals(badge_id))
				syncLeadsList.getSyncLeadsList().remove(i);
		}
	}

	/**
	 * Sets the listener that later parseResponse calls pass to their parser.
	 */
	public static void setLeadsEncSynchronizedEventListener(LeadsEncSynchronizedEvent listener) {
		mListener = listener;
	}

	/**
	 * Queues a qualifier add or update with its server id and sends like syncLeads. Unlike
	 * deleteQualifier, it does not drop earlier queued entries with the same unik. It leaves
	 * mFromQualifiersList unchanged, so offline it refreshes the qualifier fragment while the flag
	 * is true.
	 */
	public static int syncQualifier(LeadsQualifierQualifiers qualifier, long eventId) {
		int result;
		result = 1;
		try{

			SyncLeadsQualifiers syncLeadsQualifiers = new SyncLeadsQualifiers() ;
			syncLeadsQualifiers.setId(qualifier.get_id());
			syncLeadsQualifiers.setUnik(qualifier.getUnik());
			syncLeadsQualifiers.setValue(qualifier.getValue());
			syncLeadsQualifiers.setAccount_id(qualifier.getAccount_id());
			syncLeadsQualifiers.setIsCustom(qualifier.getIsCustom());
			syncLeadsQualifiers.setIsEditable(qualifier.getIsEditable());
			syncLeadsQualifiers.setLastUpdate(qualifier.getLastUpdate());

			syncLeadsList.addSyncLeadsQualifiers(syncLeadsQualifiers);

			getSendLeadsRequest(eventId);
		} catch(LeadsDisabledException e){
			result = 2;
			Timber.e(e, "Leads is disabled");
		}
		catch(LeadsServerErrorException e){
			result = 4;
			Timber.e(e, "An error occurred");
		}
		catch(LeadsAuthErrorException e){
			result = 2;
			Timber.e(e, "Authentication error");
		}
		catch(UnknownEventException e){
			result = 2;
			Timber.e(e, "Unknown event %d", eventId);
		}
		catch (RetrofitError e) {
			if (!NetworkUtils.hasNetwork()) {
				Timber.w(e, "Network error");
				result = 3;
			}
		}
		return result;
	}

	/**
	 * Drops queued entries with the same unik, then queues a delete entry and sends; the result
	 * codes match syncQualifier.
	 */
	public static int deleteQualifier(LeadsQualifierQualifiers qualifier, long eventId) {
		int result;
		result = 1;
		try{

			deleteSyncQualifierIfExists(qualifier.getUnik(),eventId);

			// Built with true and without the server id that syncQualifier copies.
			SyncLeadsQualifiers syncLeadsQualifiers = new SyncLeadsQualifiers(true) ;
			syncLeadsQualifiers.setUnik(qualifier.getUnik());
			syncLeadsQualifiers.setValue(qualifier.getValue());
			syncLeadsQualifiers.setAccount_id(qualifier.getAccount_id());
			syncLeadsQualifiers.setIsCustom(qualifier.getIsCustom());
			syncLeadsQualifiers.setIsEditable(qualifier.getIsEditable());
			syncLeadsQualifiers.setLastUpdate(qualifier.getLastUpdate());

			syncLeadsList.addSyncLeadsQualifiers(syncLeadsQualifiers);

			getSendLeadsRequest(eventId);
		} catch(LeadsDisabledException e){
			result = 2;
			Timber.e(e, "Leads is disabled");
		}
		catch(LeadsServerErrorException e){
			result = 4;
			Timber.e(e, "An error occurred");
		}
		catch(LeadsAuthErrorException e){
			result = 2;
			Timber.e(e, "Authentication error");
		}
		catch(UnknownEventException e){
			result = 2;
			Timber.e(e, "Unknown event %d", eventId);
		}
		catch (RetrofitError e) {
			if (!NetworkUtils.hasNetwork()) {
				Timber.w(e, "Network error");
				result = 3;
			}
		}
		return result;
	}

	/**
	 * Removes every queued qualifier whose unik matches, because stepping i back after a removal
	 * rechecks the shifted element: for queue [a, a, b] and unik a, both a entries go and only b
	 * stays.
	 */
	public static void deleteSyncQualifierIfExists(String unik, long eventId) {
		for(int i = 0; i < syncLeadsList.getSyncLeadsQualifiersList().size(); i++){
			if(syncLeadsList.getSyncLeadsQualifiersList().get(i).getUnik().equals(unik))
				syncLeadsList.getSyncLeadsQualifiersList().remove(i--);
		}
	}
}
