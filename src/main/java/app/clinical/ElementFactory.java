/*
 * Turns an AgeCriteria's comparison code into a new ReportBuilder rule object; codes other than
 * the four listed give null.
 */
package app.clinical;

public abstract class ElementFactory extends ReportBuilder {
   public static ReportBuilder create(AgeCriteria element) {
      ReportBuilder result = null;
      long tagName = element.getAgeComparison();
      // The long code is cast to int before matching.
      switch((int)tagName) {
      case 1501:
         result = new AgeComparisonRule();
         break;
      case 1502:
         result = new CodeMatchRule();
         break;
      case 1503:
         result = new FunctionCallHandler();
         break;
      case 1508:
         result = new LastValueMatchRule();
      }

      return result;
   }
}
