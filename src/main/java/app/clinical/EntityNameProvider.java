package app.clinical;

/**
* Implemented by entities that have a name.
*/
public interface EntityNameProvider
{
   /**
    * This interface sets no rule for null or empty names.
    */
   String getEntityName();
}
