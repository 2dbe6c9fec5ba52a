/*
 * Supplies an HttpConnector factory that returns a new HttpMessageSender on each call.
 */
package app.clinical;

public final class EscalationScreenFactory implements ViewFactoryProvider {
   @Override
   public HttpConnector factory() {
      return new HttpMessageSender();
   }
}
