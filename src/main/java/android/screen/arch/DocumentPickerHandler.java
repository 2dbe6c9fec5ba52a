/*
 * Collects files chosen by the user from the camera, an image chooser or a document chooser, and
 * always delivers them as one list to the callback given at construction. launch builds a handler
 * and starts it. startSelection then branches on mediaSource: it either stores the camera photo
 * URI or opens a chooser, which first asks for storage read permission. onPermissionResult
 * restarts startSelection once the needed permission is granted. onActivityResult turns the
 * returned intent into SelectedFile objects through collectResults, and on an IOException it hands
 * over an empty list instead.
 */
package android.screen.arch;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.util.PermissionUtils;
import px.mw.android.screen.util.PxCameraPhotoHelper;
import px.mw.android.util.AndroidFileHelper;

import app.clinical.Consumer;
import app.clinical.Dialogs;
import app.clinical.FileUtils;
import app.clinical.IoUtils;
import app.clinical.Logger;
import app.clinical.RecordService;
import app.clinical.SelectedFile;
import app.clinical.SelectedFile.SelectSource;
import app.clinical.SmartList;

// Gets files from the camera, an image chooser or a document chooser and hands them to a callback.
public class DocumentPickerHandler extends PxAbstractActivityCallback
{


//============================================================================================================
// ATTRIBUTES
//============================================================================================================
private Consumer<SmartList<SelectedFile>> resultCallback = null;
/**
 * Decides both what startSelection launches and how collectResults and readDocument read the
 * returned data.
 */
private SelectedFile.SelectSource mediaSource = null;
/**
 * Set by startSelection for TAKE_PHOTO and read back in takePhotoResult, so it has to keep its
 * value between launching the camera and receiving the result.
 */
private Uri photoUri = null;
/**
 * Passed to the photo helpers to limit decoded image size for camera shots and for files read as
 * images.
 */
private int maxImageSize = -1;
private boolean allowMultiple = false;


//============================================================================================================
// PUBLIC FUNCTIONS
//============================================================================================================
public DocumentPickerHandler(Consumer<SmartList<SelectedFile>> resultCallback, SelectSource mediaSource, int maxImageSize, boolean allowMultiple)
{
	this.resultCallback = resultCallback;
	this.mediaSource = mediaSource;
	this.maxImageSize = maxImageSize;
	this.allowMultiple = allowMultiple;
}


//============================================================================================================
// PRIVATE FUNCTIONS
//============================================================================================================
private void deliverResult(SmartList<SelectedFile> results)
{
	// Every path ends here: a normal result, a failed read with an empty list, and a denied
	// permission with an empty list.
	resultCallback.accept(results);
}


private void openDocumentChooser(String mimeType)
{
	// When requestPermission returns false nothing is launched here, and onPermissionResult calls
	// startSelection again once read permission is granted.
	if (!requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
	{
		return;
	}

	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	intent.addCategory(Intent.CATEGORY_OPENABLE);

	intent.setType(mimeType);
	if (!mimeType.equals("*/*"))
	{
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { mimeType });
	}

	if (allowMultiple)
	{
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
	}

	Intent chooser = Intent.createChooser(intent, getActivity().getString(R.string.add_document));
	startActivityForResult(chooser);
}


private SmartList<SelectedFile> collectResults(int resultCode, Intent data) throws IOException
{
	SmartList<SelectedFile> result = new SmartList<>();
	// Any result other than RESULT_OK, such as a cancelled chooser, yields an empty list.
	if (resultCode == Activity.RESULT_OK)
	{
		if (mediaSource.equals(SelectSource.TAKE_PHOTO))
		{
			// The camera result ignores the intent contents and reads the file behind photoUri.
			SelectedFile file = takePhotoResult(data);
			result.add(file);
		}
		else
		{
			Uri uri = data.getData();
			ClipData clipData = data.getClipData();

			// When several items are picked they arrive in ClipData, so it is checked before the
			// single URI. If both are null the list stays empty.
			if (clipData != null)
			{
				for (int i = 0; i < clipData.getItemCount(); ++i)
				{
					ClipData.Item item = clipData.getItemAt(i);
					result.add(readDocument(item.getUri()));
				}
			}
			else if (uri != null)
			{
				result.add(readDocument(uri));
			}
		}
	}

	return result;
}


private SelectedFile readDocument(Uri uri) throws IOException
{
	ContentResolver resolver = getActivity().getContentResolver();
	String fullName = AndroidFileHelper.getDisplayName(resolver, uri);

	byte[] fileBytes = null;
	String extension = null;

	// A document is decoded as an image when the user picked from the image chooser or its display
	// name passes isImageFile. Such a result is always labelled "jpg".
	if (mediaSource.equals(SelectSource.SELECT_IMAGE) || AndroidFileHelper.isImageFile(fullName))
	{
		fileBytes = PxCameraPhotoHelper.readPhotoBytes(resolver, uri, maxImageSize);
		extension = "jpg";
	}

	// readPhotoBytes may return null, and the raw stream is then read instead with the extension
	// taken from the display name.
	if (fileBytes == null) // not read as an image, so read the raw bytes
	{
		fileBytes = IoUtils.readStreamFully(resolver.openInputStream(uri));
		extension = FileUtils.getExtension(fullName);
	}


	String name = "";
	// The base name is kept only when it has no invalid characters, is at most 255 characters long
	// and round-trips through RecordService. A 300-character name therefore gives an empty name,
	// but the extension is still set.
	boolean nameIsValid = !FileUtils.containsInvalidChars(fullName) && fullName.length() <= 255 && RecordService.getInstance().isStringRoundTripSafe(fullName);
	if (nameIsValid)
	{
		name = FileUtils.removeExtension(fullName);
	}

	return new SelectedFile(fileBytes, name, extension);
}


private SelectedFile takePhotoResult(Intent data)
{
	// The bytes come from photoUri via loadPhotoBytes. The file name is not used, and the name
	// comes from the localized R.string.photo text instead.
	byte[] fileBytes = PxCameraPhotoHelper.loadPhotoBytes(getActivity(), photoUri, maxImageSize);

	ContentResolver resolver = getActivity().getContentResolver();
	String name = getActivity().getString(R.string.photo);
	String fullName = AndroidFileHelper.getDisplayName(resolver, photoUri);
	String extension = FileUtils.getExtension(fullName);

	return new SelectedFile(fileBytes, name, extension);
}


//============================================================================================================
// PUBLIC FUNCTIONS
//============================================================================================================
public static void launch(Consumer<SmartList<SelectedFile>> resultCallback, SelectSource mediaSource, int maxImageSize, boolean allowMultiple)
{
	// startOnCurrentActivity comes from the base class and starts the flow on the foreground
	// activity.
	DocumentPickerHandler handler = new DocumentPickerHandler(resultCallback, mediaSource, maxImageSize, allowMultiple);
	handler.startOnCurrentActivity();
}


/**
 * results starts as an empty list, so when collectResults throws, the callback still receives an
 * empty list after the error dialog, and none of the files read so far are kept.
 */
@Override
public boolean onActivityResult(int requestCode, Intent data)
{
	SmartList<SelectedFile> results = new SmartList<>();
	try
	{
		results = collectResults(requestCode, data);
	}
	catch (IOException e)
	{
		Logger.logError(e);
		Dialogs.showLegacyDefault(getActivity().getString(R.string.error_loading_file));
	}
	deliverResult(results);
	return true;
}


/**
 * For TAKE_PHOTO only the camera permission counts, and for the chooser sources only storage read
 * counts. When that one is not granted, the callback gets an empty list and true is returned.
 * Otherwise selection restarts and false is returned.
 */
@Override
public boolean onPermissionResult(String[] permissions, int[] grantResults)
{
	boolean foundCameraPermission = mediaSource.equals(SelectSource.TAKE_PHOTO) && PermissionUtils.isPermissionGranted(Manifest.permission.CAMERA, permissions, grantResults);
	boolean foundSdReadPermission = !mediaSource.equals(SelectSource.TAKE_PHOTO) && PermissionUtils.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE, permissions, grantResults);
	boolean canSelect = foundCameraPermission || foundSdReadPermission;

	if (!canSelect)
	{
		deliverResult(new SmartList<>());
		return true;
	}

	startSelection();
	return false;
}


@Override
public void startSelection()
{
	switch (mediaSource)
	{
		case TAKE_PHOTO:
			// The returned URI is kept in photoUri for takePhotoResult.
			photoUri = PxCameraPhotoHelper.takePhoto(getActivity(), 60000, 60000);
			break;
		case SELECT_DOCUMENT:
			openDocumentChooser("*/*");
			break;
		case SELECT_IMAGE:
			openDocumentChooser("image/*");
			break;
	}
}


@Override
public int getRequestCode()
{
	return 60000;
}


}
