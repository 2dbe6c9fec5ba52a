package app.clinical;

import java.util.List;

/**
 * Read-only view of a root node source. Only checkRoots takes arguments.
 */
public interface RootNodeSource
{
  public boolean checkRoots(List<? extends ShortCodeProvider> additionalRoots);

  public long getVersion();

  public long getCount();

  public long getSize();

  public long getTimestamp();

  public boolean isReady();

  public String getRoot();

  public String getDescription();
}
