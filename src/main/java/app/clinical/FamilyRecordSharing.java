/*
 * Handles share requests between family records and switching between those records. Accepting or
 * rejecting first changes the StaffRole locally, then sends a request in the background. One
 * response callback then saves the role, updates the related tasks, and reports a message, where
 * an empty string means success. switchUser runs synchronous checks first, then tears down and
 * reloads the session for the target role in the background, and falls back to the current role if
 * that fails. removeRecordAccess archives a role by id on the server and saves it locally only
 * when the server succeeds.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Class containing methods relating to accepting a share request to access another patient's
 * record.
 */
public final class FamilyRecordSharing {
    /**
     * Target role used by switchUser and its helpers.
     */
    private StaffRole staffMember = null;
    /**
     * Receives a user-facing message; an empty string means the switch succeeded.
     */
    private Consumer<String> resultCallback = null;

    public FamilyRecordSharing(StaffRole currentStaffRole, StaffRole staffMember, Consumer<String> resultCallback) {
        this.staffMember = staffMember;
        this.resultCallback = resultCallback;
    }

    private static void acceptSharingRequest(final StaffRole staffMember, final OnlinePatientAccess access, final Consumer<String> resultCallback) {
        // The role is enabled before the request object is built, so the request sent to the
        // server carries the enabled role.
        staffMember.setEnabled(true);
        BackgroundTasks.execute(createStaffSupplier(staffMember), createResponseCallback(true, staffMember, access, resultCallback), "Accept sharing request");
    }

    public static void showAcceptShareDialog(final StaffRole staffMember, final OnlinePatientAccess access, final Consumer<String> resultCallback) {
        final String patientName = staffMember.getSecondaryPatientDetails().getFullName();
        // Three handlers are wired up: one accepts, one rejects, and one only reports an empty
        // message without contacting the server. The patient's full name fills {0} in the message.
        Dialogs.showLegacyFormattedEvent(new ButtonHandler() {
            @Override
            public void onStart() {
                acceptSharingRequest(staffMember, access, resultCallback);
            }

            @Override
            public void onAction() {
                resultCallback.accept("");
            }

            @Override
            public void onStop() {
                rejectSharingRequest(staffMember, access, resultCallback);
            }
        }, "Accept Share Request", "Are you sure that you want to accept the share request from {0}? This will allow you to view their record. It will not allow them to view your record.", SmartList.singleton(patientName), "Accept", "Reject", "Decide Later", -1L);
    }

    /**
     * Calls resultCallback exactly once per response. Status 1 gives an offline message, any other
     * non-zero status gives a retry message, and 0 gives an empty message after the local updates.
     * For example, a rejection that returns status 1 reports "You cannot reject this request
     * because you are offline.".
     */
    private static Consumer<ServerResponse> createResponseCallback(final boolean accept, final StaffRole staffMember, final OnlinePatientAccess access, final Consumer<String> resultCallback) {
        return new Consumer<ServerResponse>() {
            @Override
            public void accept(ServerResponse result) {
                String message = "";
                // 1 means offline, 0 means success
                if (result.getStatus() == 1) {
                    if (accept) {
                        message = Localizer.translate("You cannot accept this request because you are offline.");
                    } else {
                        message = Localizer.translate("You cannot reject this request because you are offline.");
                    }
                } else if (result.getStatus() != 0) {
                    if (accept) {
                        message = Localizer.translate("There has been an error accepting the request. Please try again later.");
                    } else {
                        message = Localizer.translate("There has been an error rejecting the request. Please try again later.");
                    }
                } else {
                    // The local role is saved only when the server succeeded, so a failed accept
                    // or reject does not persist the enabled flag or archive date that was set
                    // beforehand.
                    DatabaseService.getInstance().saveStorable(staffMember);
                    // The access object's services are cleared only when a request is rejected;
                    // accepting leaves them in place.
                    if (access != null && !accept) {
                        access.clearServices();
                    }
                    updateSharedRecords(accept, staffMember);
                }
                resultCallback.accept(message);
            }
        };
    }

    /**
     * The organisation is looked up before any teardown. Notifications are paused before the two
     * databases are uninitialised and are resumed on every return path, while listeners are
     * notified only on success. Success also requires login resolution to return
     * DO_NOT_RESET_STATE; any other result counts as failure.
     */
    private static boolean switchToRecord(StaffRole staffMember) {
        Organisation organisation = Organisation.findOrganisation(staffMember.getOrgId());
        ApiClient.sendIfOnline();
        SessionManager.clearCaches(false, true);
        // Notifications are paused before the databases are torn down. They are resumed before
        // returning, whether or not the switch succeeds.
        DatabaseService.getInstance().pauseNotifications();
        if (!DatabaseService.getInstance().uninitialiseDatabase(2)) {
            DatabaseService.getInstance().resumeNotifications();
            return false;
        }
        if (!DatabaseService.getInstance().uninitialiseDatabase(4)) {
            DatabaseService.getInstance().resumeNotifications();
            return false;
        }
        AppState.getSettings().setSessionReady(true);
        ApiClient.sendFor(AppState.createKeyStoreConfig(), false);
        if (LogonManager2.resolveLogin(staffMember, organisation) != StateResetMode.DO_NOT_RESET_STATE) {
            DatabaseService.getInstance().resumeNotifications();
            return false;
        }
        DatabaseService.getInstance().resumeNotifications();
        PatientUpdateListener.getInstance().notifyListeners();
        return true;
    }

    private static void rejectSharingRequest(final StaffRole staffMember, final OnlinePatientAccess onlinePatientAccess, final Consumer<String> resultCallback) {
        // The archive date is set before the request is built, so the role update sent when there
        // is no access object carries it.
        staffMember.setArchivedDate(DateTime.now());
        if (onlinePatientAccess == null) {
            BackgroundTasks.execute(createStaffSupplier(staffMember), createResponseCallback(false, staffMember, onlinePatientAccess, resultCallback), "Reject sharing request");
        } else {
            BackgroundTasks.execute(createRequestSupplier(onlinePatientAccess), createResponseCallback(false, staffMember, onlinePatientAccess, resultCallback), "Reject sharing request");
        }
    }

    /**
     * Loads, archives and sends the role in the background, saving it locally only if the server
     * reports success. The callback runs only on success, after the success message; on failure,
     * only the failure message is shown.
     */
    public static void removeRecordAccess(final String staffMemberUniqueId, final Runnable callback) {
        BackgroundTasks.execute(new Provider<Boolean>() {
            @Override
            public Boolean get() {
                StaffRole foundRole = (StaffRole) DatabaseService.getInstance().findEntity(13, staffMemberUniqueId);
                foundRole.setArchivedDate(DateTime.now());
                boolean success = ServerResponse.isSuccessful(ApiClient.send(new StaffRoleDetail(foundRole)));
                if (success) {
                    DatabaseService.getInstance().saveStorable(foundRole);
                }
                return Boolean.valueOf(success);
            }
        }, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean result) {
                if (result.booleanValue()) {
                    Dialogs.showLegacyMessageForKey("Access removed successfully", "px.mw.core.message_util.generic_dialog");
                    callback.run();
                    return;
                }
                Dialogs.showLegacyMessageForKey("Failed to remove access. Please check that you online and try again.", "px.mw.core.message_util.generic_dialog");
            }
        }, "Remove family record access");
    }

    private static Provider<ServerResponse> createRequestSupplier(OnlinePatientAccess access) {
        // The request is built here on the calling thread when the provider is created; only the
        // send happens in the background task.
        final RemoveOnlinePatientAccessRequest request = new RemoveOnlinePatientAccessRequest(access);
        return new Provider<ServerResponse>() {
            @Override
            public ServerResponse get() {
                return ApiClient.send(request);
            }
        };
    }

    private static Provider<ServerResponse> createStaffSupplier(StaffRole staffMember) {
        final StaffRoleDetail request = new StaffRoleDetail(staffMember);
        return new Provider<ServerResponse>() {
            @Override
            public ServerResponse get() {
                return ApiClient.send(request);
            }
        };
    }

    private void resetRecordState() {
        // Switches back to the current role; its result is ignored because it is only a fallback
        // after a failed switch.
        switchToRecord(StaffRole.getCurrentRole());
    }

    /**
     * Returns an empty string on success. If the switch fails, or succeeds but leaves no current
     * staff member, it switches back to the current role and returns the same error message.
     */
    private String trySwitchRecord() {
        if (!switchToRecord(this.staffMember)) {
            resetRecordState();
            return Localizer.translate("Unable to switch to this record. Please check your network connection and try again.");
        } else if (AppState.getCurrentStaffMember() != null) {
            return "";
        } else {
            resetRecordState();
            return Localizer.translate("Unable to switch to this record. Please check your network connection and try again.");
        }
    }

    private static void updateSharedRecords(boolean z, StaffRole staffRole) {
        String primaryPatientDetailsId = staffRole.getPrimaryPatientDetailsId();
        // Only tasks of type 334 whose patient id matches the role's primary patient details id
        // are updated.
        ArrayList tasksOfType = ClinicalTask.getTasksOfType(334L);
        for (int i = 0; i < tasksOfType.size(); i++) {
            ClinicalTask clinicalTask = (ClinicalTask) tasksOfType.get(i);
            if (clinicalTask.getPatientUniqueId().equals(primaryPatientDetailsId)) {
                // Accepting marks the matching tasks "Completed" with an "Accepted" note;
                // rejecting marks them "Deleted" with a "Rejected" note and a different set of
                // flags.
                if (z) {
                    clinicalTask.sendUpdate("Completed", Localizer.translate("Accepted"), false, true, false);
                } else {
                    clinicalTask.sendUpdate("Deleted", Localizer.translate("Rejected"), true, false, false);
                }
            }
        }
    }

    /**
     * The checks run in order and stop at the first failure: the target role must be current, any
     * background patient must be persisted, and the role's organisation must exist.
     */
    private boolean canSwitchMember() {
        if (!this.staffMember.isCurrent()) {
            Logger.logWarning("Attempted to switch family members but the context to switch to is not enabled " + this.staffMember.getUniqueId());
            return false;
        }
        Patient patient = Session.getBackgroundPatientRaw();
        if (patient != null && !Session.persistPatient(patient, false)) {
            Logger.logWarning("Failed to finish patient: " + patient);
            return false;
        } else if (Organisation.findOrganisation(this.staffMember.getOrgId()) == null) {
            Logger.logWarning("Failed to find organisation for staff member: " + this.staffMember.getUniqueId());
            return false;
        } else {
            return true;
        }
    }

    /**
     * A failed precheck reports an error straight away. Otherwise trySwitchRecord runs in the
     * background and its message is passed on unchanged, with an empty string meaning success.
     */
    public void switchUser() {
        if (!canSwitchMember()) {
            this.resultCallback.accept(Localizer.translate("An error occured whilst trying to switch to this user. Please check your network connection and try again."));
        } else {
            BackgroundTasks.execute(new Provider<String>() {
                @Override
                public String get() {
                    return FamilyRecordSharing.this.trySwitchRecord();
                }
            }, this.resultCallback, "Switch user");
        }
    }

}
