/*
 * Refreshing starts a background task that runs the subclass's fetchDocuments under a localized
 * loading message and a task tag. The callback picks one attachment through
 * FileStore2.selectAttachment and saves its bytes under its file name through the controller. When
 * no attachment is selected, nothing is saved.
 */
package app.clinical;

/**
 * Downloads a document in the background and opens it.
 */
public abstract class DocumentDownloadPage extends AbstractEventLink {

	@Override
	public void refresh() {
		loadDocuments();
	}
	
	protected void loadDocuments() {
		// Callback for the document load operation.
		final Consumer<SmartList<AttachmentData>> callback = new Consumer<SmartList<AttachmentData>>() {
			@Override
			public void accept(SmartList<AttachmentData> attachments) {
	            AttachmentData selected = FileStore2.selectAttachment(attachments);

	            if (selected != null) {
	                AppFacade.getController().saveBytes(selected.getFileName(), selected.getData());
	            }
			}
		};
		
		final Provider<SmartList<AttachmentData>> loader = new Provider<SmartList<AttachmentData>>() {

			@Override
			public SmartList<AttachmentData> get() {
				return fetchDocuments();
			}
			
		};
		BackgroundTasks.executeWithTag(
				loader,
				callback,
				Localizer.translateSimple("Loading document..."),
				"DownloadingCommunicationData");
	}
	
	protected abstract SmartList<AttachmentData> fetchDocuments();

	@Override
	public String getTitleIcon() {
		return "download";
	}
}
