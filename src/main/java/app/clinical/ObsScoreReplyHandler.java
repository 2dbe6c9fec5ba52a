/*
 * Reads the reply to a latest-observation-scores request. For each ObsScore element it parses the
 * current Result and the optional ResultPrevious, then adds both to the ObservationWrapper stored
 * for that patient in the map given to the constructor. getSortedWrappers returns the map's
 * wrappers in DEFAULT_ORDER.
 */
package app.clinical;

import java.util.ArrayList;

public class ObsScoreReplyHandler implements ReplyMessage
{
   /**
    * Maps patient unique id to wrapper. readXml adds results to these wrappers in place.
    */
   private MultiValueMap<String, ObservationWrapper> patientWrappers = null;

   public ObsScoreReplyHandler(MultiValueMap<String, ObservationWrapper> hm)
   {
     patientWrappers = hm;
   }

   public SmartList<ObservationWrapper> getSortedWrappers()
   {
      if (patientWrappers==null)
      {
         Logger.logWarning("hmPatientToWrapper is null. CR: 928269");
      }

      SmartList<ObservationWrapper> wrappers = patientWrappers.valueList();
      wrappers.sortBy(ObservationWrapper.DEFAULT_ORDER);
      return wrappers;
   }

   @Override
   public boolean isValid(XmlTag rootElement)
   {
      // Every reply is accepted; there is no id check.
      return true;
   }

   @Override
   public void readXml(XmlTag rootElement) throws BookingException
   {
      ArrayList scoreElements = rootElement.getChildrenNamed("ObsScore");

      for(int i = 0; i < scoreElements.size(); i++)
      {
        XmlTag element = (XmlTag)scoreElements.get(i);
        String uniquePatientId = element.getAttributeValue("PatientUniqueId");
        String scoringGroupId = element.getAttributeValue("ScoringGroupId");
        DateTime performed = element.getDateTimeAttrLegacy("DtLastPerformed");

        XmlTag resultElement = element.getSingleChildNamed("Result");
        Score score = new TextOutcome();
        score.parse(resultElement);

        // When ResultPrevious is absent, the previous score stays notTestable.
        Score previous = Score.notTestable;
        resultElement = element.getSingleChildNamed("ResultPrevious");

        if (resultElement != null)
        {
          previous = new TextOutcome();
          previous.parse(resultElement);
        }

        ObservationWrapper wrapper = patientWrappers.get(uniquePatientId);
        // The group attribute is wrapped as an identifier of type "ScoringGroup".
        PxIdentifier id = new PxIdentifier(scoringGroupId, "ScoringGroup");
        wrapper.addScoringGroupResult(id, performed, score, previous);
      }
   }

   @Override
   public String getTagName()
   {
      return "RetrieveLatestObsScoresReply";
   }
}
