package app.clinical;

/**
 * A predicate that holds when the criterion is not valid.
 */
public final class NegatedPredicate extends MessageFactory
{
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean matches(final Timestamped criterion, final TreeNode context) throws ServiceException
  {
    // Holds exactly when the criterion is not valid. The context is ignored.
    return !criterion.isValid();
  }
}
