package app.clinical;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * search of patients by space-delimited text string values
 */
public final class SearchIndex 
{
  // instance fields
  private HashMap<Patient, String> searchTerms;
  
  /*
   * methods
   */
  
  public SearchIndex() 
  {
    super();
    searchTerms = new HashMap<Patient, String>();
  }

  
  /*
   * indexes p by its lower case search string,
   * replacing any search string previously indexed for the same patient
   */
  public void indexItem(Patient p) 
  {
    // Query terms get the same ";" prefix, so a term matches only at the start of the string or
    // right after a ";" inside it. For example, "smi" finds ";smith;john" but "ith" does not.
    String searchString = ";" + p.getSearchString();
    searchString = searchString.toLowerCase();
    searchTerms.put(p, searchString);
  }
  
  public void indexItems(SmartList<Patient> patientAl)
  {
    for (int i = 0; i < patientAl.size(); i++)
    {
      indexItem(patientAl.get(i));
    }
  }
  
  /*
   * return a list of patients that match at least one term in p,
   * in descending order of the count of matching terms
   */
  public SmartList<Patient> search(String p)
  {
    // normalise and tokenise query 
    ArrayList<String> termAl = StringUtils.split(p.toLowerCase(), " ");
    int wordCount = termAl.size();
    for (int i = 0; i < wordCount; i++)
    {
      String s = ";" + termAl.get(i);
      termAl.set(i, s);
    }
    
    // A query that parses as a date adds its lowercase formatted form as one extra term.
    DateTime d = DateTime.parse(p);
    if (d != null)
    {
      String s = ";" + d.toString().toLowerCase();
      termAl.add(s);
    }
    
    int termCount = termAl.size();

    SmartList<Patient> patientAl = new SmartList<Patient>(searchTerms.keySet());
    // With no terms, every indexed patient is returned, sorted by name.
    if (termAl.isEmpty())
    {        
      // no search terms
      Collections.sort(patientAl, Patient.nameKeyProvider);
      return patientAl;
    }
    
    // else perform proper search
    
    final HashMap<Patient, Short> scores = new HashMap<Patient, Short>();
    int patientCount = patientAl.size();
    Patient patient;
    String patientString;
    short matchCount;
    int matchPosition;
    for (int i = 0; i < patientCount; i++)
    {
      patient = patientAl.get(i);
      patientString = searchTerms.get(patient);
      matchCount = 0;
      // Each term counts once however often it occurs, so a score runs from 1 to termCount.
      for (int j = 0; j < termCount; j++)
      {
        matchPosition = patientString.indexOf(termAl.get(j));
        if (matchPosition > -1)
        {
          matchCount++;
        }
      }
      if (matchCount > 0)
      {
        scores.put(patient, matchCount);
      }
    }
   
    patientAl = new SmartList<Patient>(scores.keySet());
    // Highest score comes first. Patients with equal scores have no defined order, because the
    // list comes from a HashMap key set.
    Collections.sort(patientAl,
      new Comparator<Patient>()
      {
        public int compare(Patient m1, Patient m2)
        {
          return -scores.get(m1).compareTo(scores.get(m2));
        }
      });
    
    return patientAl;
  }
  
}
