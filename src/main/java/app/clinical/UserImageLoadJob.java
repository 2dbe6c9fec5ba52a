/*
 * Loads user images from the local entity store (type 50), or queues a job to fetch them. While a
 * fetch is pending, a placeholder is shown and imageCache records which image ID each target is
 * waiting for. When the job finishes it applies the image only if the target still expects that
 * same ID.
 */
package app.clinical;

public class UserImageLoadJob extends AbstractJob implements LookupConstants {

    /**
     * Maps each target to the image ID it last requested. It is static, so all jobs share it.
     */
    private static MultiValueMap<ImageTarget, String> imageCache = new MultiValueMap<>();
    private String imageId = null;
    private ImageTarget targetView = null;

    public UserImageLoadJob() {
    }

    /**
     * An empty ID clears the pending entry and shows the placeholder. A cached image clears the
     * entry and is shown at once. A missing image records the ID, shows the placeholder and
     * requeues a fetch job.
     */
    public static void loadImage(String imageId, ImageTarget target, String placeHolder) {
        if (StringUtils.isEmpty(imageId)) {
            imageCache.remove(target);
            target.setImage(placeHolder);
            return;
        }
        CachedData cd = (CachedData) DatabaseService.getInstance().getEntity(50, imageId);
        if (cd == null) {
            imageCache.put(target, imageId);
            target.setImage(placeHolder);
            JobQueue.getInstance().requeue(new UserImageLoadJob(imageId, target));
        } else {
            imageCache.remove(target);
            target.setImageFromCachedDataAndRefresh(cd);
        }
    }

    /**
     * Queues a fetch without a target, so the image is only cached. Nothing is queued for a null
     * ID or an image that is already stored.
     */
    public static void prefetchImage(StaffRole client) {
        String imageId = client.getUserImageId();
        if (imageId != null) {
            CachedData img = (CachedData) DatabaseService.getInstance().getEntity(50, imageId);
            if (img == null) {
                JobQueue.getInstance().addJob(new UserImageLoadJob(imageId, null));
            }
        }
    }

    public static void loadPatientImage(StaffRole owner, ImageTarget target, String placeHolder) {
        loadImage(owner.getUserImageId(), target, placeHolder);
    }

    /**
     * Removes the target's entry and applies the image only when the returned ID matches. For
     * example, if the target later asked for image B, a late result for image A is ignored. The
     * update runs on the UI thread.
     */
    private void applyCachedImage(final CachedData cd) {
        if (targetView != null) {
            String bookTargetId = imageCache.remove(targetView);
            if (cd.getUniqueId().equals(bookTargetId)) {
                Runnable updateImage = new Runnable() {
                    @Override
                    public void run() {
                        targetView.setImageFromCachedDataAndRefresh(cd);
                    }
                };
                ThreadUtils.postToUiThread(updateImage);
            }
        }
    }

    @Override
    public int runJob() {
        CachedData img = (CachedData) DatabaseService.getInstance().getEntity(50, imageId);
        if (img == null) {
            // IDs starting with "UNSAVED_" are never requested from the server; the job logs a
            // warning and ends.
            if (imageId.startsWith("UNSAVED_")) {
                String message = "Not trying to hit the server for patientImageId " + imageId + " because it is not valid for the server.";
                Logger.logWarning(message);
                return 0;
            }
            img = PatientImageTask.fetchAndSaveImage(imageId, "");
            // A failed fetch still returns 0, and the target keeps its placeholder.
            if (img == null) {
                return 0;
            }
        }
        applyCachedImage(img);
        return 0;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public String getUniqueId() {
        // The image ID is part of the unique ID, so jobs for the same image share one ID.
        return "PxJobQueueRunnableCacheUserImage_" + imageId;
    }

    @Override
    public String getGroup() {
        return null;
    }

    @Override
    public void restoreState(XmlTag rootTag) {
        // Only the image ID is restored, so a restored job has no target and just caches the
        // image.
        imageId = rootTag.getAttributeValue("UniqueId");
    }

    @Override
    public boolean hasTarget() {
        return targetView != null;
    }

    @Override
    public void saveState(XmlTag rootTag) {
        rootTag.setAttribute("UniqueId", imageId);
    }

    @Override
    public String getDescription() {
        return "Caching user image";
    }

    @Override
    public int getJobId() {
        return 125;
    }

    private UserImageLoadJob(String imageId, ImageTarget targetView) {
        this.imageId = imageId;
        this.targetView = targetView;
    }
}
