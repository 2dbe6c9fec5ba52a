/*
 * Shows images in ImageTarget views from the local cache or, on a cache miss, from a background
 * job that fetches the attachment. The static pendingKeys map ties each waiting view to the URL it
 * last asked for, and a finished job updates the view only while that URL is still the one
 * recorded, so a view reused for another image keeps the newer request.
 */
package app.clinical;

public class ImageLoadTask extends BaseJob
{
    private static MultiValueMap<ImageTarget, String> pendingKeys = new MultiValueMap<ImageTarget, String>();
    private ImageTarget imageView = null;
    private String imageUrl = null;

    public ImageLoadTask(ImageTarget imageView, String imageUrl)
    {
        this.imageView = imageView;
        this.imageUrl = imageUrl;
    }

    public static void prefetchImage(String url)
    {
        boolean hasCacheEntry = DatabaseService.getInstance().hasEntry(3, url);
        if (!hasCacheEntry)
        {
            // With no view, execute only fetches and updates nothing on screen.
            ImageLoadTask task = new ImageLoadTask(null, url);
            JobQueue.getInstance().addJob(task);
        }
    }

    public static void loadImage(String imageUrl, ImageTarget view, String placeHolder)
    {
        // Dropping the old entry first means a job still running for this view's previous URL no
        // longer updates it.
        pendingKeys.remove(view);

        if (StringUtils.isBlank(imageUrl))
        {
            view.setImage(placeHolder);
            return;
        }

        CachedData2 data = DatabaseService.getInstance().findCachedData(imageUrl);
        if (data == null)
        {
            // Replace the image with a placeholder image immediately
            view.setImage(placeHolder);

            // Set up the reference to the ImageView
            pendingKeys.put(view, imageUrl);

            // Load the proper image asynchronously
            ImageLoadTask task = new ImageLoadTask(view, imageUrl);
            JobQueue.getInstance().addJob(task);
        }
        else
        {
            view.setImageFromCachedDataAndRefresh(data);
        }
    }

    @Override
    public int execute()
    {
        CachedData2 data = DatabaseService.getInstance().findCachedData(imageUrl);
        if (data == null)
            data = ApiClient.fetchAttachment(imageUrl);

        if (data != null && imageView != null)
        {
            String savedKey = pendingKeys.get(imageView);
            if (imageUrl.equals(savedKey))
            {
                final CachedData2 result = data;
                // Posted so the view changes on the UI thread rather than inside the job.
                ThreadUtils.postToUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        imageView.setImageFromCachedDataAndRefresh(result);
                    }
                });
            }
        }

        // The entry is removed only if it still holds this URL, so a newer request for the view
        // stays pending.
        if (imageView != null && imageUrl.equals(pendingKeys.get(imageView)))
            pendingKeys.remove(imageView);
    
        return 0;
    }

    @Override
    public boolean isBackground()
    {
        return true;
    }

    @Override
    public String getProgressMessage()
    {
        return "Retrieving image";
    }

    @Override
    public int getJobType()
    {
        return 303;
    }
}
