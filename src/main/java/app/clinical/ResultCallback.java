package app.clinical;

/**
 * Callback that receives an authentication reply.
 */
public interface ResultCallback {
   /**
    * Receives the AuthenticateUserReply, although the parameter is named request.
    */
   void onResult(AuthenticateUserReply request);
}
