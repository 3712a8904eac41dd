package ch.soltelin.sense.common.model;

import java.io.Serializable;

/**
 * Represent the metadata of a mobile application.
 * 
 *
 */
@Deprecated
public class ApplicationMetadata implements Serializable {
   
   /**
    * The fixed serialVersionUID keeps serialized forms compatible as long as the fields stay
    * compatible.
    */
   private static final long serialVersionUID = 1L;
   
   /**
    * Unique application reference.
    */
   private String applicationRef;
   
   /**
    * User friendly name of the mobile application.
    */
   private String name;
   
   /**
    * User friendly description of the mobile application.
    */
   private String description;
   
   public ApplicationMetadata() {
	   
   }
   
   /**
    * Copies the three fields and fails with NullPointerException when other is null.
    */
   public ApplicationMetadata(ApplicationMetadata other) {
	   this.applicationRef = other.getApplicationRef();
	   this.name = other.getName();
	   this.description = other.getDescription();
   }
   
   public ApplicationMetadata(String applicationRef, String name, String description) {
	   this.applicationRef = applicationRef;
	   this.name = name;
	   this.description = description;
   }

   /**
    * Get the unique application reference.
    * @return the unique application reference
    */
   public String getApplicationRef() {
      
      return applicationRef;
   }

   /**
    * Set the unique application reference.
    * @param applicationRef the unique application reference
    */
   public void setApplicationRef(String applicationRef) {
      
      this.applicationRef = applicationRef;
   }

   /**
    * Get the user friendly name of the mobile application.
    * @return the user friendly name of the mobile application
    */
   public String getName() {
      
      return name;
   }

   /**
    * Set the user friendly name of the mobile application.
    * @param name the user friendly name of the mobile application
    */
   public void setName(String name) {
      
      this.name = name;
   }
   
   /**
    * Get a user friendly description of the mobile application.
    * @return a user friendly description of the mobile application
    */
   public String getDescription() {
      
      return description;
   }

   /**
    * Set a user friendly description of the mobile application.
    * @param description a user friendly description of the mobile application
    */
   public void setDescription(String description) {
   
      this.description = description;
   }
   
   @Override
   public boolean equals(Object other) {
      // The null test is already covered by instanceof, so this only checks the type.
      boolean equal = (other != null && other instanceof ApplicationMetadata);
      if (equal) {
         // Only applicationRef decides equality, and a null ref is never equal to anything, not
         // even to itself.
         equal = (getApplicationRef() != null && applicationRef.equals(((ApplicationMetadata)other).applicationRef));
      }
      
      return equal;
   }

   @Override
   public int hashCode() {
      
      // Matches equals, which uses only applicationRef, and gives -1 when the ref is null.
      return applicationRef != null ? applicationRef.hashCode() : -1;
   }

   @Override
   public String toString() {
      return "ApplicationMetadata[applicationRef=\"" + applicationRef + "\", name=\"" + name + "\", description=\"" + description + "\"]";
   }

}
