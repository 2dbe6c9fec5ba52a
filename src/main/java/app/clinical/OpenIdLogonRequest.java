/*
 * A logon request that sends an OpenID auth code and nonce with a type and device details, then
 * holds the server's answer. writeFields fills the outgoing tag. readXml copies the reply's
 * success flag, error codes, username, token and key into fields read by the getters. Until
 * readXml runs, the getters return the initial values: success false, both error codes 1, and
 * empty strings.
 */
package app.clinical;

public class OpenIdLogonRequest extends MessageRequestBase
{   
   private int type = -1;
   private String authCode = "";
   private String nonce = "";
   
   private boolean authSuccess = false;
   private int openIdError = 1;
   private int signupError = 1;
   private String username = "";
   private String token = "";
   private String key = "";
            
   public OpenIdLogonRequest(int typeArg, String authCodeArg, String nonceArg)
   {
      type = typeArg;
      authCode = authCodeArg;
      nonce = nonceArg;
   }
   
   @Override
   protected void writeFields(XmlTag xtArg)
   {
      xtArg.setInt("type", type);      
      xtArg.setAttribute("AuthCode", authCode);
      xtArg.setAttribute("Nonce", nonce);
      
      // The SoftwareType value is taken from the clock's status.
      xtArg.setInt("SoftwareType", AppState.getClock().getStatus());
      xtArg.setAttribute("DeviceType", AppState.getOsName());
      xtArg.setAttribute("ProviderID", AppState.getInstallId());         
   }
        
   public String getKey() 
   {
      return key;
   }

   public int getOpenIdError() 
   {
      return openIdError;
   }

   public int getSignupError() 
   {
      return signupError;
   }

   public String getToken() 
   {
      return token;
   }

   public String getUsername() 
   {
      return username;
   }

   public boolean isAuthSuccess()
   {
      return authSuccess;
   }
     
   @Override
   public void readXml(XmlTag xtArg)
   {
      authSuccess = xtArg.getBooleanAttr("AuthSuccess");
      // A missing error attribute yields 1, the same as the initial value.
      openIdError = xtArg.getIntOr("OpenIdError", 1);
      signupError = xtArg.getIntOr("SignupError", 1);
      
      username = xtArg.getAttributeValue("Username");
      token = xtArg.getAttributeValue("Token");
      key = xtArg.getAttributeValue("Key");
   }
   
   /**
    * The request is never locked, saved or new.
    */
   @Override
   public boolean isLocked()
   {
      return false;
   }
   
   @Override
   public String getTagName()
   {
      return "OpenIdLogon";
   }    
        
   @Override
   public boolean isSaved()
   {
      return false;
   }
   
   @Override
   public boolean isValid(XmlTag xtArg)
   {
      return true;
   }
   
   @Override
   public boolean isNew()
   {
      return false;
   }
}
