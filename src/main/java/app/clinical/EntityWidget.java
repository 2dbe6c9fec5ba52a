/*
 * Base class that pairs a protocol entity with the view item built for it on a screen.
 * createWidget must run before getWidget returns anything or addIfMatches can act. addIfMatches
 * re-evaluates a dependent widget when another widget's entity is one of this entity's
 * dependencies. Subclasses supply the view, whether it is editable, and how its value is applied
 * to a patient.
 */
package app.clinical;

import java.util.ArrayList;

public abstract class EntityWidget<T extends ProtocolNode> implements Marker, HasEntity {
  
  private T entity = null;
  /**
   * Stays null until createWidget has stored the result of buildWidget.
   */
  private ViewItem widget = null;
  
  /** Creates an EntityWidget */
  public EntityWidget(final T entity) {
    this.entity = entity;
  }
  
  /**
   * True when the other widget's entity sequence number equals the sequence number of any of this
   * entity's dependencies. For example, other number 42 and dependencies numbered 7 and 42 give
   * true.
   */
  private boolean hasMatchingEntry(final EntityWidget entityWidget) {
    final Long sequenceNumber = entityWidget.getEntity().getSequenceNumber();
    final ArrayList<ReadCodeDependency> dependencies = getEntity().getDependencies();
    for (int i = 0; i < SmartList.sizeOf(dependencies); i++) {
      final ReadCodeDependency dep = dependencies.get(i);
      if (sequenceNumber.longValue() == dep.getSequenceNumber()) {
        return true;
      }
    }
    return false;
  }
  
  public void addIfMatches(final EntityWidget entityWidget, final SmartList<EntityWidget> list) {
    // All three conditions must hold: this widget listens for selections, its view has been built,
    // and it depends on the other widget's entity; otherwise nothing happens.
    if (this instanceof SelectionListener && getWidget() != null && hasMatchingEntry(entityWidget)) {
      final SelectionListener listener = (SelectionListener) this;
      DependencyEvaluator.evaluateComponent(listener, list);
    }
  }
  
  public final ViewItem createWidget(final Screen screen) {
    // Keeps the built view so that later getWidget calls and the non-null check in addIfMatches
    // see it.
    widget = buildWidget(screen);
    return widget;
  }
  
  /** Returns the EntityWidget's entity */
  @Override
  public T getEntity() {
    return entity;
  }
  
  public String getShadowMapKey() {
    // The key is the decimal text of the entity's sequence number, so sequence number 42 gives
    // "42".
    return String.valueOf(entity.getSequenceNumber());
  }
  
  /** Returns the EntityWidget's widget. It is null before createWidget has been called */
  public ViewItem getWidget() {
    return widget;
  }
  
  public void setEntity(final T entity) {
    this.entity = entity;
  }
  
  protected abstract ViewItem buildWidget(Screen screen);
  
  public abstract boolean isEditable();
  
  public abstract void applyTo(final Patient patient);
  
  /** Extensions of {@link EntityWidget} can override this to disable interaction with the Widget. */
  public boolean isEnabled() {
    return true;
  }
}
