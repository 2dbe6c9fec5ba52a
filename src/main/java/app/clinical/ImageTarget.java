/*
 * Receiver of an image given either as a path or as cached data.
 */
package app.clinical;

public interface ImageTarget {

  public void setImage(String path);


  public void setImageFromCachedDataAndRefresh(ByteReader cachedData);

}
