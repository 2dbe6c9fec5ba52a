/*
 * Keeps a local store of patient details, each entry stamped with the time it was cached.
 * fetchMissing finds ids with no entry or an old entry and requests them from the server in
 * batches. needsRefresh and attachPatientDetails build on fetchMissing, and attachPatientDetails
 * then hands every receiver either its cached info or a bare fallback. cachePatients writes
 * entries directly from loaded patients.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public final class PatientDetailsCache {

   /**
    * Builds one entry per patient, each stamped with the current time, and saves the whole list in
    * a single saveAll call.
    */
   public static void cachePatients(SmartList<Patient> patients) {
      SmartList storeElements = new SmartList();

      for(int idx = 0; idx < patients.size(); ++idx) {
         Patient patient = patients.get(idx);
         String patientId = patient.getUniqueId();
         PatientInfo userGroup = patient.toUserGroup();
         PatientDetails details = new PatientDetails();
         details.setUniqueId(patientId);
         details.setTouchInfo(userGroup);
         details.setDtTouch(DateTime.now());
         storeElements.add(details);
      }

      RecordService.getInstance().saveAll(storeElements);
   }

   /**
    * True when fetchMissing returns null, meaning nothing was missing or every batch succeeded.
    * Also true when the failing response it returned reports isOk.
    */
   public static boolean needsRefresh(Collection<String> patientIds) {
      ServerResponse response = fetchMissing(patientIds);
      return response == null || response.isOk();
   }

   /**
    * Runs the server refresh before reading the store, so newly fetched details are seen. Each
    * receiver is answered exactly once, in the loop's update clause after the body. A missing
    * entry gets PatientInfo.of with just its id, and is logged only when refreshNeeded is true.
    */
   public static boolean attachPatientDetails(Collection<? extends PatientInfoReceiver> resultHandlers) {
      ExtendedHashSet idsRequiringCache = collectPatientIds(resultHandlers);
      boolean refreshNeeded = needsRefresh(idsRequiringCache);
      SmartList lookupList = new SmartList(idsRequiringCache);
      SmartList cachedDetails = PatientDetails.getAllByUniqueIds(lookupList);
      HashMap byId = ClinicalEntity.keyByUniqueId(cachedDetails);

      PatientInfoReceiver cur;
      PatientDetails cachedDetailsValue;
      for(Iterator iterator = resultHandlers.iterator(); iterator.hasNext(); cur.onResult(cachedDetailsValue != null ? cachedDetailsValue.getTouchInfo() : PatientInfo.of(cur.getPatientUniqueId()))) {
         cur = (PatientInfoReceiver)iterator.next();
         cachedDetailsValue = (PatientDetails)byId.get(cur.getPatientUniqueId());
         if (cachedDetailsValue == null && refreshNeeded) {
            Logger.logWarning("Failed to cache details for Patient [" + cur.getPatientUniqueId() + "]");
         }
      }

      return refreshNeeded;
   }

   /**
    * Sends missing ids in batches of at most 2000. For example, 4500 ids become requests of 2000,
    * 2000 and 500. It stops at the first unsuccessful response and returns it; later batches are
    * not sent.
    */
   public static ServerResponse fetchMissing(Collection<String> uniqueIds) {
      ExtendedHashSet missingIds = findUncachedIds(uniqueIds);
      if (!CollectionUtils.isNullOrEmpty(missingIds)) {
         SmartList missingIdsList = new SmartList(missingIds);
         ArrayList batches = SmartList.batches(missingIdsList, 2000);

         for(int i = 0; i < batches.size(); ++i) {
            SmartList batch = (SmartList)batches.get(i);
            CachePatientDetailsRequest request = new CachePatientDetailsRequest(batch);
            ServerResponse response = ApiClient.send(request);
            if (!ServerResponse.isSuccessful(response)) {
               return response;
            }
         }
      }

      return null;
   }

   public static PatientInfo getCachedDetails(String uniqueId) {
      PatientDetails details = PatientDetails.getByUniqueId(uniqueId);
      return details != null ? details.getTouchInfo() : null;
   }

   private static ExtendedHashSet<String> collectPatientIds(Collection<? extends PatientInfoReceiver> resultHandlers) {
      ExtendedHashSet<String> patientIds = new ExtendedHashSet<>();

      for (PatientInfoReceiver handler : resultHandlers) {
         patientIds.add(handler.getPatientUniqueId());
      }

      return patientIds;
   }

   /**
    * Blank ids are skipped. An id counts as uncached when no entry exists, or when
    * DateTime.difference between its touch time and now, with unit argument 14, exceeds 3600000.
    */
   private static ExtendedHashSet<String> findUncachedIds(Collection<String> uniqueIds) {
      ExtendedHashSet uncached = new ExtendedHashSet();
      SmartList lookupList = new SmartList(uniqueIds);
      SmartList patientDetailsList = PatientDetails.getAllByUniqueIds(lookupList);
      HashMap byId = ClinicalEntity.keyByUniqueId(patientDetailsList);
      Iterator iterator = uniqueIds.iterator();

      while(iterator.hasNext()) {
         String uniqueId = (String)iterator.next();
         if (!StringUtils.isNullOrBlank(uniqueId)) {
            PatientDetails details = (PatientDetails)byId.get(uniqueId);
            if (details != null) {
               DateTime dte = details.getDtTouch();
               long diff = DateTime.difference(dte, DateTime.now(), 14L);
               if (diff > 3600000L) {
                  uncached.add(uniqueId);
               }
            } else {
               uncached.add(uniqueId);
            }
         }
      }

      return uncached;
   }

}
