package app.clinical;

import java.util.List;

/**
 * Read-only view of a root node source. Only addAll takes arguments.
 */
public interface RootNodeSource
{
  public boolean addAll(List<? extends ShortCodeProvider> additionalRoots);

  public long getLimit();

  public long getCount();

  public long getTotal();

  public long getOffset();

  public boolean isEmpty();

  public String getRoot();

  public String getFullName();
}
