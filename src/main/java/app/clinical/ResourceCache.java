package app.clinical;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Caches the resource files required by the scoring groups.
 */
public final class ResourceCache
{
	/**
	 * Returns false only when the response status is neither 0 nor 5. An unexpected reply status
	 * and a failed write are logged and still return true.
	 */
	public static boolean saveResource(DataFileRef ref)
	{
		// Download the resource.
		String unid = ref.getDataUniqueId();
		ServerResponse response = ApiClient.sendById(unid,"");
		int status = response.getStatus();
		if(status == 5)
			return true;
		if(status != 0)
			return false;

		// The body of the reply has the actual binary.
		GetBinaryDataReply reply = (GetBinaryDataReply)response.getPayload();
		if(reply.getStatus() != 101)
		{
			Logger.logWarning("Failed to retrieve resource "+ref);
			return true;
		}
		PackableList<AttachmentData> series = reply.getAttachments();
		// Only the first attachment is saved.
		AttachmentData attachment = series.first();
		byte[] data = attachment.getData();
		
		// Save it to file.
		File file = getCacheFile(ref);
		String pathname = file.getAbsolutePath();
		try
		{
			FileUtils2.getFileStore().writeBytes(data,pathname,false);
		}
		catch(IOException e)
		{
			Logger.logError(e);
		}
		return true;
	}

	/**
	 * @return List of all resource files in the cache.
	 */
	private static SmartList<String> listCachedFileNames()
	{
		File dir = getCacheDirectory();
		String[] list = dir.list();
		// File.list returns null when the directory is missing or cannot be read. The empty list
		// then marks every required resource as missing.
		if(list == null)
		{
			Logger.log("Failed to list files for "+dir);
			return new SmartList<String>();
		}
		else
			return new SmartList<String>(list);
	}
	
	private static String fileNameFor(DataFileRef ref)
	{
		String name = ref.getFileName();
		String ext = FileUtils.getExtension(name);
		if(ext.isEmpty())
		{
			Logger.logWarning("No file extension for resource: "+ref);
			return "";
		}
			
		// Example: ID "abc" with file "guide.pdf" gives "abc.pdf". The missing check and stale
		// deletion compare on this same name, so changing the format turns every cached file stale
		// and starts a new download.
		return ref.getDataUniqueId()+"."+ext;
	}
	
	/**
	 * @param refs Resources to name.
	 * @return Cache file names for the resources.
	 */
	private static SmartList<String> toFileNames(SmartList<DataFileRef> refs)
	{
		SmartList<String> names = new SmartList<String>();
		for(int n = 0; n < refs.size(); n++)
		{
			DataFileRef ref = refs.get(n);
			String name = fileNameFor(ref);
			names.add(name);
		}
		return names;
	}

	/**
	 * @return Resources required by the scoring groups.
	 */
	private static SmartList<DataFileRef> getRequiredResources()
	{
		SmartList<DataFileRef> resources = new SmartList<DataFileRef>();
		ArrayList<ScoringGroup> groups = ScoringGroup.getScoringGroups();
		for(int n = 0; n < groups.size(); n++)
		{
			ScoringGroup group = groups.get(n);
			DataFileRef ref = group.getEscalationResource();
			// Empty refs are skipped, so they are never downloaded and never protect a cached
			// file.
			if(!ref.isEmpty())
				resources.add(ref);
		}
		return resources;
	}

	/**
	 * @param ref Resource reference.
	 * @return Cached file on disk.
	 */
	public static File getCacheFile(DataFileRef ref)
	{
		File dir = getCacheDirectory();
		String name = fileNameFor(ref);
		return new File(dir,name);
	}
	
	/**
	 * @return Resources required by the scoring groups but not present in the cache.
	 */
	private static SmartList<DataFileRef> getMissingResources()
	{
		SmartList<DataFileRef> missing = new SmartList<DataFileRef>();
		ArrayList<String> cachedNames = listCachedFileNames();
		ArrayList<DataFileRef> required = getRequiredResources();
		for(int n = 0; n < required.size(); n++)
		{
			DataFileRef ref = required.get(n);
			String name = fileNameFor(ref);
			if(!cachedNames.contains(name))
				missing.add(ref);
		}
		return missing;
	}

	private static File getCacheDirectory()
	{
		FileStore2 store = FileStore2.getInstance();
		return store.toPrivateFile(new File("ScoringGroupResourceCache"));
	}

	/**
	 * Adds the missing resources to the download queue in the background.
	 */
	public static void fetchMissingResources()
	{
		JobQueue queue = JobQueue.getInstance();
		ArrayList<DataFileRef> refs = getMissingResources();
		for(int n = 0; n < refs.size(); n++)
		{
			DataFileRef ref = refs.get(n);
			GuidanceDownloadTask job = new GuidanceDownloadTask(ref);
			queue.addJob(job);
		}
	}
	
	/**
	 * Deletes cached files that are no longer required.
	 */
	public static void deleteStaleFiles()
	{
		// Get all the resources in the cache not in the current config.
		final SmartList<String> names = toFileNames(getRequiredResources());
		File dir = getCacheDirectory();
		// Keeps only files not named for any resource the current scoring groups need.
		File[] stale = dir.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				return !names.contains(name);
			}
		});
			
		// Delete them.
		if(stale == null)
		{
			Logger.log("Failed to list files for "+dir);
		}
		else
		{
			for(int n = 0; n < stale.length; n++)
			{
				File file = stale[n];
				boolean deleted = file.delete();
				if(!deleted)
					Logger.log("Failed to delete "+file);
			}
		}
	}
}
