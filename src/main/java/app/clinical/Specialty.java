/*
 * Specialty with a numeric key and a description, stored as a "Specialty" XML tag with
 * KeySpecialty and SpecialtyDesc attributes.
 */
package app.clinical;

public final class Specialty extends ClinicalEntity {
      
   private String   description = "";
   /**
    * -1 until readFields sets it from KeySpecialty.
    */
   private long     specialtyId = -1;
   
      
   @Override public ClinicalEntity newEmptyInstance() { return(new Specialty()); }
   public String          getDescription()       { return(description);     }
   @Override public String          getTagName()           { return("Specialty");         }

   @Override
   public void writeFields(final XmlTag target, boolean summary) {

      target.setLong(           "KeySpecialty",specialtyId  );
      target.setAttribute( "SpecialtyDesc",  description  );
   }

   @Override
   public void readFields(final XmlTag source) {

      specialtyId  = source.getLong(          "KeySpecialty");
      description = source.getAttributeValue("SpecialtyDesc");
   }
}
