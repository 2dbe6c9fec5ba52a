package app.clinical;

import java.util.List;

/**
* Accepts read codes that are listed exactly or that descend from a listed
* parent code, unless they are excluded in the same ways.
*/
public final class CodeFilter implements ItemSource
{
   /** Lists individual codes that are accepted by the filter. */
   private List<ReadCode> exactCodes = null;
   /** Lists parent codes whose hierarchy is accepted by the filter. */
   private List<ReadCode> childCodes = null;
   /** Lists individual codes that are rejected by the filter. */
   private List<ReadCode> exclusionCodes = null;
   /** Lists parent codes whose hierarchies are rejected by the filter. */
   private List<ReadCode> exclusionChildCodes = null;

   public CodeFilter(List<ReadCode> p_exactCodes,List<ReadCode> p_childCodes,List<ReadCode> p_excludedCodes,List<ReadCode> p_excludedChildCodes)
   {
      exactCodes = p_exactCodes;
      childCodes = p_childCodes;
      exclusionCodes = p_excludedCodes;
      exclusionChildCodes = p_excludedChildCodes;
   }

   private boolean isEmptyList(List<ReadCode> r_list)
   {
      if (r_list == null)
      {
         return true;
      }
      return r_list.isEmpty();
   }

   private boolean listContains(List<ReadCode> r_codes,ReadCode p_code)
   {
      for (int codeIndex = 0; codeIndex < r_codes.size(); codeIndex++)
      {
         ReadCode code = r_codes.get(codeIndex);
         // Matching uses isAncestorOf, not equality, for both parent-code lists.
         if (code.isAncestorOf(p_code))
         {
            return true;
         }
      }
      return false;
   }

   /**
   * Returns a filter with four empty code lists.
   */
   public static CodeFilter empty()
   {
      return new CodeFilter(new SmartList<ReadCode>(),new SmartList<ReadCode>(),new SmartList<ReadCode>(),new SmartList<ReadCode>());
   }

   @Override
   public boolean isValidName(String r_string)
   {
      ReadCode code = ReadCode.findByCode(r_string);
      return accepts(code);
   }

   @Override
   public boolean accepts(Named p_object)
   {
      // Callers must pass ReadCode instances.
      ReadCode code = (ReadCode)p_object;
      // A code is accepted when listed exactly or under a listed parent. Any exclusion overrides
      // inclusion.
      boolean include = exactCodes.contains(code) || listContains(childCodes,code);
      boolean exclude = exclusionCodes.contains(code) || listContains(exclusionChildCodes,code);
      return include && !exclude;
   }

   /**
   * Reads every code group in the supplied settings container.
   */
   public void load(XmlTag r_allData,String r_thingToLoad)
   {
      XmlTag recordField = r_allData.getSingleChildNamed(r_thingToLoad);
      // A missing container leaves the current lists unchanged.
      if (recordField == null)
      {
         return;
      }
      // All four child tags must be present. A missing Ids attribute is parsed as "".
      exactCodes = ReadCode.parseCodeList(recordField.getSingleChildNamed("ExactCodes").getAttribute("Ids", ""));
      childCodes = ReadCode.parseCodeList(recordField.getSingleChildNamed("ChildrenCodes").getAttribute("Ids", ""));
      exclusionCodes = ReadCode.parseCodeList(recordField.getSingleChildNamed("ExclusionCodes").getAttribute("Ids", ""));
      exclusionChildCodes = ReadCode.parseCodeList(recordField.getSingleChildNamed("ExclusionChildrenCodes").getAttribute("Ids", ""));
   }

   /**
   * Writes the four code lists under a new child tag, unless the filter is empty.
   * @param r_allData = where the field definition should be saved
   * @param r_thingToSave = name of field to save
   */
   public void save(XmlTag r_allData,String r_thingToSave)
   {
      // Empty filters write nothing, so a later load keeps whatever lists the filter already
      // holds.
      if (isEmpty())
      {
         return;
      }
      XmlTag xmlTag = r_allData.addEmptyChild(r_thingToSave);
      SmartList<ReadCode> exact = new SmartList<ReadCode>(exactCodes);
      String codeList = ReadCode.joinCodes(exact);
      xmlTag.addEmptyChild("ExactCodes").setAttribute("Ids", codeList);
      SmartList<ReadCode> childCodesList = new SmartList<ReadCode>(childCodes);
      xmlTag.addEmptyChild("ChildrenCodes").setAttribute("Ids", ReadCode.joinCodes(childCodesList));
      SmartList<ReadCode> exclusion = new SmartList<ReadCode>(exclusionCodes);
      xmlTag.addEmptyChild("ExclusionCodes").setAttribute("Ids", ReadCode.joinCodes(exclusion));
      SmartList<ReadCode> exclusionChild = new SmartList<ReadCode>(exclusionChildCodes);
      xmlTag.addEmptyChild("ExclusionChildrenCodes").setAttribute("Ids", ReadCode.joinCodes(exclusionChild));

   }

   @Override
   public boolean isEmpty()
   {
      // Exclusion lists are ignored here, since without an inclusion list nothing can be accepted.
      return isEmptyList(exactCodes) && isEmptyList(childCodes);
   }

}
