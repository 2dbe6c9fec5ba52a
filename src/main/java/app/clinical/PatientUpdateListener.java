package app.clinical;

/**
 * Keeps the cached background patient in step with saved Patient entities.
 */
public final class PatientUpdateListener implements StorableListener{

	private static PatientUpdateListener instance;
	
	private SmartList<CompletionCallback> listeners = new SmartList<CompletionCallback>();
	
	private void updateBackgroundPatient(Patient updatedPatient) {
		
		String updatedPatientUid = updatedPatient.getUniqueId();
		String backgroundPatientId = Session.getBackgroundPatientId();
		// The background patient is replaced only when none is set or it has the same uid.
		if(backgroundPatientId != null && !backgroundPatientId.equals(updatedPatientUid)){
			// A different patient is set in the background, so leave it as it is
			Logger.log("Not updating the background patient on storablesUpdated as we have a different patient in the background. Background patient ["+backgroundPatientId+"], updated patient ["+updatedPatientUid+"]");
			return;
		}
		
		Session.setBackgroundPatient(updatedPatient);
	}

	/**
	 * Must run before getInstance can return the shared, registered instance.
	 */
	public static void init(){
		instance = new PatientUpdateListener();
		DatabaseService.getInstance().addEntityListener(instance, 0);
	}
	
	public static PatientUpdateListener getInstance(){
		// Outside the patient app, each call returns a fresh unregistered instance that accepts no
		// listeners.
		if(!isEnabled()){
			return new PatientUpdateListener();
		} else {
			return instance;
		}
	}
	
	public static boolean isEnabled(){
		return AppState.isPatientApp();
	}
	
	public void notifyListeners(){
		
		if (!DatabaseService.getInstance().isNotificationsEnabled()){
			return;
		}
		
		// Listeners are called on the UI thread, after notifications are checked once here.
		ThreadUtils.postToUiThread(new Runnable(){

			@Override
			public void run() {
				// checked again as this runs later on the UI thread
				if (!DatabaseService.getInstance().isNotificationsEnabled() ){
					return;
				}
				
				for (int i = 0; i < listeners.size(); i++) {
					CompletionCallback listener = listeners.get(i);
					listener.onCompleted();
				}
			}
		});
	}
	
	public void removeListener(CompletionCallback callback){
		this.listeners.remove(callback);
	}
	
	public void addListener(CompletionCallback callback){
		// Callbacks are kept only in the patient app.
		if(!isEnabled()){
			return;
		}
		
		listeners.add(callback);
	}

	@Override
	public void storablesUpdated(SmartList<? extends Storable> updated) {
		for (int i = 0; i < updated.size(); i++) {
			Storable storable = updated.get(i);
			if(storable instanceof Patient){
				updateBackgroundPatient((Patient) storable);
			}
		}
	}

	@Override
	public boolean mustNotifyOnUiThread() {
		// Asks for storablesUpdated to be delivered on the UI thread.
		return true;
	}
}
